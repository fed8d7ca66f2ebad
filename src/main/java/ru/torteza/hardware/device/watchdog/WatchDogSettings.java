package ru.torteza.hardware.device.watchdog;

import java.util.HashMap;
import java.util.Map;

/**
 * Настройки сторожа
 *
 */
public class WatchDogSettings {
	/**
	 * Both stay null until they are set, so callers must handle null.
	 */
	private Integer modemChannel;
	private Integer pcResetTimeout;
	//карта свитчей, switchid - канал
	private Map<Integer, EventListener.Event.Channel> switchMap;

	/**
	 * The map starts empty and is non-null unless setSwitchMap(null) is called.
	 */
	public WatchDogSettings() {
		switchMap = new HashMap<Integer, EventListener.Event.Channel>();
	}

	/**
	 * Номер канала модема
	 *
	 */
	public Integer getModemChannel() {
		return modemChannel;
	}

	/**
	 * Номер канала модема
	 *
	 * @param modemChannel
	 */
	public void setModemChannel(Integer modemChannel) {
		this.modemChannel = modemChannel;
	}

	/**
	 * Таймаут для перезагрузки компьютера
	 *
	 */

	public Integer getPcResetTimeout() {
		return pcResetTimeout;
	}

	/**
	 * Таймаут для перезагрузки компьютера
	 *
	 * @param pcResetTimeout
	 */
	public void setPcResetTimeout(Integer pcResetTimeout) {
		this.pcResetTimeout = pcResetTimeout;
	}

	@Override
	public String toString() {
		// switchMap is left out of the text.
		return "WatchDogSettings{" + "modemChannel=" + modemChannel
				+ ", pcResetTimeout=" + pcResetTimeout + '}';
	}

	/**
	 * Получить карту сопоставлеий свитчер-канал
	 *
	 */
	public Map<Integer, EventListener.Event.Channel> getSwitchMap() {
		return switchMap;
	}

	/**
	 * Заполнить карту сопоставлеий свитчер-канал
	 *
	 */
	public void setSwitchMap(Map<Integer, EventListener.Event.Channel> switchMap) {
		// Stores the caller's map itself, so later changes to that map are seen here.
		this.switchMap = switchMap;
	}
	
	/**
	 * Заполнить карту сопоставлеий свитчер-канал
	 *
	 */
	public void addSwitch(int switchid, EventListener.Event.Channel channel){
		// A second call with the same switchid replaces its channel. AlarmWatchDog keeps this
		// map's reference, so switches added after it is built still take part in polling.
		switchMap.put(switchid, channel);
	}
}

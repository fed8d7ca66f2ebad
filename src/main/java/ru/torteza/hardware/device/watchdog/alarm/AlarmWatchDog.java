/*
 * Drives the Alarm watchdog with two daemon threads started by the constructor. A pinger restarts
 * the device timer repeatedly after an initial pause. A poller reads the switch byte, compares it
 * bit by bit with the previous reading and queues Opened, Closed or Trigged events in an
 * EventProxy, which holds them back until they settle. Port access goes through code synchronized
 * on this instance, each call opening and closing the port, so the threads do not interleave
 * commands.
 */
package ru.torteza.hardware.device.watchdog.alarm;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.WatchDogSettings;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * 
 * Этот класс являет собой автоматическое управление далчиками сторожа
 * 
 */

public class AlarmWatchDog extends BaseWatchDog {

	private AlarmApi api;
	private DeviceInfo info;
	private Logger log = Logger.getLogger("watchdog");
	/**
	 * The same map object the settings hold; keys are switch bit masks and values are the channels
	 * they report on.
	 */
	private Map<Integer, EventListener.Event.Channel> switchMap;
	EventProxy proxy;
	/**
	 * Last polled switch byte; it starts at 0, so the first poll reports every set bit as On.
	 */
	private int currentSwitchState;

	public enum State {

		On, Off, NotChanged;
	}

	public AlarmWatchDog(SerialPort serialPort, WatchDogSettings settings) {
		log.setAdditivity(false);
		api = new AlarmApi(serialPort);
		switchMap = settings.getSwitchMap();
		info = new DeviceInfo(DeviceType.Alarm);
		info.setVendor("Аларм");
		info.setPort(serialPort.getName());
		proxy = new EventProxy(this);
		Thread th = new Thread(new WatchDogThread(), "AlarmWatchDogPinger");
		Thread thInq = new Thread(new WatchDogInquriyThread(),
				"AlarmWatchDogInquiry");
		th.setDaemon(true);
		th.start();
		thInq.setDaemon(true);
		thInq.start();

	}

	@Override
	public synchronized void resetModem() throws IOException {
		try {
			api.open();
			api.resetModem();
		} catch (IOException e) {
			throw e;
		} finally {
			api.close();
		}
	}
	
	private synchronized void resetTimer() throws IOException {
		try {
			api.open();
			api.startTimer();
		} catch (IOException e) {
			throw e;
		} finally {
			api.close();
		}
	}

	private synchronized int getState() throws IOException {
		try {
			try {
				api.open();
				// Uses a byte the device has already sent if one is waiting, otherwise asks for it
				// with the 0x80 query.
				Integer tmp = api.getSwitchState();
				int newState;
				if (tmp == null) {
					newState = api.getDeviceState();
				} else {
					newState = tmp;
				}
				return newState;
			} catch (IOException ex) {
				throw ex;
			}
		} finally {
			api.close();
		}
	}

	@Override
	public DeviceInfo getInfo() {
		return info;
	}

	private class WatchDogInquriyThread implements Runnable {

		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {

					ThreadUtil.sleep(250);
					int newState = getState();
					// Only switches in switchMap produce Opened or Closed; for example, with
					// TopBox mapped to 2, a state of 0x00 followed by 0x02 yields TopBox Opened.
					for (Integer switchid : switchMap.keySet()) {
						State state = getNewSensorState(switchid, newState);
						EventListener.EventPair ev = getSwitchEvent(switchid,
								state);

						if (ev != null) {
							proxy.addEventPair(ev);
						}
					}
					// Burst and tilt bits raise Trigged only on a 0-to-1 edge; their return to 0
					// produces no event.
					State state = getNewSensorState(AlarmApi.SWITCH_BURST,
							newState);
					if (state == State.On) {
						proxy.addEventPair(new EventListener.EventPair(
								EventListener.Event.Channel.DashSensor,
								EventListener.Event.Type.Trigged));
					}
					state = getNewSensorState(AlarmApi.SWITCH_TILT, newState);
					if (state == State.On) {
						proxy.addEventPair(new EventListener.EventPair(
								EventListener.Event.Channel.TiltSensor,
								EventListener.Event.Type.Trigged));
					}
					// Stored only after a successful read, so after an IOException the next poll
					// still compares against the last good state.
					currentSwitchState = newState;
				} catch (IOException ex) {
					log.error("Ошибка при опросе датчиков: ", ex);
				} finally {
					// Closes again under the instance lock so that a failed poll does not leave
					// the port open when the pinger runs.
					synchronized (AlarmWatchDog.this) {
						api.close();
					}
				}
			}
		}
	}

	private class WatchDogThread implements Runnable {

		@Override
		public void run() {
			log.info("Start thread");
			ThreadUtil.sleep(120000);
			while (!Thread.currentThread().isInterrupted()) {
				try {
					resetTimer();
				} catch (IOException ex) {
					log.error("Ошибка при сбросе таймера: ", ex);
				}
				ThreadUtil.sleep(10000);
			}
			log.info("Stop thread");
		}
	}

	private int getBit(int source, int mask) {
		if ((source & mask) == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	private EventListener.EventPair getSwitchEvent(int sw, State state) {
		if (switchMap.get(sw) != null) {
			EventListener.Event.Type type;
			switch (state) {
			case On:
				type = EventListener.Event.Type.Opened;
				break;
			case Off:
				type = EventListener.Event.Type.Closed;
				break;
			default:
				return null;
			}
			return new EventListener.EventPair(switchMap.get(sw), type);
		}
		return null;
	}

	public State getNewSensorState(int sensor, int newState) throws IOException {
		// Reports a change only when the masked bit differs from the stored reading; for example
		// mask 4, old 0x06 and new 0x02 give Off.
		if (getBit(newState, sensor) != getBit(currentSwitchState, sensor)) {
			int oneState = getBit(newState, sensor);
			switch (oneState) {
			case 0:
				return State.Off;
			case 1:
				return State.On;
			}
		}
		return State.NotChanged;
	}

}

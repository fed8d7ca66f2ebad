/*
 * Puts AvangardApi behind the Dispenser operations. Each call opens the port and closes it in
 * finally, so the port stays closed between calls. The methods that touch the port are
 * synchronized, so exchanges on one instance never overlap. Sale outcomes and bad section numbers
 * become Result codes, while IOExceptions are logged and rethrown.
 */
package ru.torteza.hardware.device.watchdog.avangard;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.hardware.device.watchdog.Dispenser;
import ru.torteza.hardware.device.watchdog.Result;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class AvangardWatchDog extends BaseWatchDog implements Dispenser {

	private AvangardApi api;
	private Logger log;

	public AvangardWatchDog(SerialPort port) {
		if (port == null) {
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		// sendCommand sets the timeout to 2000 ms before each write, so this value holds only
		// until the first command.
		port.setTimeout(300);
		api = new AvangardApi(port);
		log = Logger.getLogger("watchdog");
		// The API gets the same "watchdog" logger by name, so its messages also stay out of parent
		// appenders.
		log.setAdditivity(false);
	}

	@Override
	public synchronized void resetModem() throws IOException {
		try {
			api.open();
			api.resetModem();
		} catch (IOException ex) {
			throw ex;
		} finally {
			api.close();
		}
	}

	@Override
	public DeviceInfo getInfo() {
		return new DeviceInfo(DeviceType.Avangard);
	}

	@Override
	public synchronized Result getStatus() throws IOException {
		log.info("Запрашиваю статус устройства");
		try {
			api.open();
			// The reply content is ignored; any exchange that passes the checksum gives status 0.
			api.hasGood(0);
			return new Result(0);
		} catch (IOException ex) {
			log.error(ex, ex);
			throw ex;
		} finally {
			api.close();
		}
	}

	@Override
	public synchronized Result sellGood(int section) throws IOException {
		log.info("Выполняю продажу товара в секции: " + section);
		// Result codes: 2 for a section outside 0 to 3, with no port access; 3 when the sell reply
		// is not 1; 1 when the later check reply is not 1; 0 only when both replies are 1.
		if (section < 0 || section > 3) {
			log.error("Неверно указан номер секции. Возращаю ошибку");
			return new Result(2); 
		}
		try {
			api.open();
			log.info("Продаю товар");
			int res = api.sellGood(section);
			if (res == 1) {
				log.info("Товар успешно продан, сбрасываю устройство");
				//Сбрасываем устройство
				api.resetDevice();
				log.info("Проверяю факт выдачи");
				//Проверяем успешность продажи
				ThreadUtil.sleep(5000L);
				res = api.checkSellGood(section);
				if (res == 1) {
					log.info("Товар успешно выдан");
					return new Result(0); 
				} else {
					log.info("Ошибка при выдаче товара: " + res);
					return new Result(1);
				}
			} else {
				log.error("Ошибка при выдаче товара: " + res);
				return new Result(3);
			}
		} catch (IOException ex) {
			log.error(ex, ex);
			throw ex;
		} finally {
			api.close();
		}
	}

	@Override
	public synchronized boolean hasGood(int section) throws IOException {
		log.info("Запрашиваю наличие товара в секции: " + section);
		// A section outside 0 to 3 returns false without opening the port.
		if (section < 0 || section > 3) {
			log.error("Неверно указан номер секции. Возращаю отсутсвие");
			return false; 
		}
		try {
			api.open();
			int res = api.hasGood(section);
			log.info("Наличие товара: " + res);
			return res == 1;
		} catch (IOException ex) {
			log.error(ex, ex);
			throw ex;
		} finally {
			api.close();
		}
	}
}

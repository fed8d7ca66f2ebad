/*
 * Checks a GSM modem on a serial port and reports its signal level and identity as JSON. call
 * drops all PPP connections, opens the modem, initialises it, reads vendor, model and firmware,
 * enables extended registration reporting and reads the registration state. A registered modem
 * (state 1 or 5) yields level, vendor, model and firmare keys; an unregistered one stops at once,
 * while exceptions are retried up to five times with a random pause. setLog must be called before
 * call, since logging is not null-checked.
 */
package ru.torteza.app.html.connector.utils;

import java.util.Random;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ru.torteza.hardware.device.modem.Registration;
import ru.torteza.hardware.device.modem.batch.ModemIniter;
import ru.torteza.hardware.device.modem.drivers.GenericModemApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;

public class UssdChecker4Connector implements Callable<JSONObject> {

	private SerialPort port;
	private Logger log;
	private ConnectionManager manager;

	public UssdChecker4Connector(SerialPort port) {
		if (port == null) {
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		this.port = port;
		// The manager comes from the shared factory, so every checker locks the same connection
		// manager.
		this.manager = ManagerFactory.getInstance().getManager();
	}

	public void setLog(Logger log) {
		this.log = log;
	}

	@Override
	public JSONObject call() throws Exception {
		GenericModemApi modemApi = null;
		Exception last = null;
		// Holding the manager lock for the whole check serialises concurrent checks that use it,
		// so one cannot restart PPP while another talks to the modem.
		synchronized (manager) {
			for (int i = 0; i < 5; ++i) {

				log.info("Проверяю уровень сигнала модема, попытка № " + i);

				try {

					log.info("Пытаюсь остановить ppp соединения");
					OperationResult or = manager.disconnectAll();
					log.info("Результат остановки: " + or);

					modemApi = new GenericModemApi(port);
					modemApi.open();

					new ModemIniter(modemApi).process();

					log.info("Get modem info");
					String vendor = modemApi.getVendor();
					log.info("Vendor=" + vendor);
					String model = modemApi.getModel();
					log.info("Model=" + model);
					String firmare = modemApi.getFirmware();
					log.info("Firmvare=" + firmare);

					modemApi.setRegistrationMode(2);

					Registration reg = modemApi.getRegistration();
					log.info("Registration info: " + reg);

					if (reg.getState() == 1 || reg.getState() == 5) { // Модем
																		// зарегистрирован
																		// в сети
						log.info("Модем зарегистрирован в сети");
						int signalLevel = modemApi.getSignalLevel();
						log.info("Получен уровень сигнала: " + signalLevel);
						JSONObject resp = new JSONObject();
						// The reported level is 100 minus the modem's value, e.g. a reading of 30
						// gives level 70.
						resp.put("level", 100 - signalLevel);
						resp.put("vendor", vendor);
						resp.put("model", model);
						resp.put("firmare", firmare);
						return resp;
					}
					log.error("Модем не зарегистрирован в сети");
					last = new Exception("Модем не зарегистрирован в сети");
					// без регистрации в сети повторных попыток не делаем
					break;

				} catch (Exception ex) {
					last = ex;
					log.info(
							"Ошибка при взаимодействии с модемом",
							ex);
				} finally {
					// Closes the modem after every attempt, successful or not, before the pause or
					// the next attempt.
					if (modemApi != null) {
						modemApi.close();
					}
				}
				try {
					// Waits under 500 ms between attempts while still holding the manager lock; an
					// interrupt only restores the flag and the loop continues.
					Thread.sleep(new Random().nextInt(500));
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
			// last is always set here, either by the unregistered branch or by the exception of
			// the fifth failed attempt.
			throw last;
		}

	}

}

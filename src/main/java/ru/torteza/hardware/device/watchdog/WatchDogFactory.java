/*
 * Builds watchdog drivers in three ways. A type-driven factory picks the concrete driver for a
 * DeviceType and a serial port. A probing factory looks for a Strag GSM timer in two protocol
 * versions. A descriptor factory returns the switch and channel layout for a type. Only the
 * Software type uses the probe.
 */
package ru.torteza.hardware.device.watchdog;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.alarm.AlarmWatchDog;
import ru.torteza.hardware.device.watchdog.alarm.AlarmWatchDogDescriptor;
import ru.torteza.hardware.device.watchdog.avangard.AvangardWatchDog;
import ru.torteza.hardware.device.watchdog.avg2.AvgWatchDog;
import ru.torteza.hardware.device.watchdog.ciberpay.StragGsm11Api;
import ru.torteza.hardware.device.watchdog.ciberpay.StragGsm12Api;
import ru.torteza.hardware.device.watchdog.ciberpay.StragGsmWatchDog;
import ru.torteza.hardware.device.watchdog.external.ExternalWatchDog;
import ru.torteza.hardware.device.watchdog.karat.Karat1WatchDog;
import ru.torteza.hardware.device.watchdog.karat.Karat2WatchDog;
import ru.torteza.hardware.device.watchdog.ldog.LDogWatchDog;
import ru.torteza.hardware.device.watchdog.online.OnlineWatchDog;
import ru.torteza.hardware.device.watchdog.osmp.OsmpWatchDog;
import ru.torteza.hardware.device.watchdog.sapfir.SapfirWatchDog;
import ru.torteza.hardware.device.watchdog.simple.SimpleWathDog;
import ru.torteza.hardware.device.watchdog.torteza.TorteZaWatchDog;
import ru.torteza.hardware.device.watchdog.software.SoftwareWatchDog;
import ru.torteza.io.serial.SerialPort;

public class WatchDogFactory {

	/**
	 * Tries version 1.1 and then 1.2, each through look(true), and returns null when neither
	 * answers.
	 */
	public static WatchDog createInstance() {
		Logger log = Logger.getLogger("watchdog");
		try {
			StragGsmWatchDog pw;
			try {
				StragGsm11Api api = new StragGsm11Api();
				api.look(true);
				log.info("Таймер Страж GSM 1.1 найден");
				pw = new StragGsmWatchDog(api);
			} catch (NoSuchDeviceException ex) {
				log.info("Таймер Страж GSM 1.1 не найден");
				try {
					StragGsm12Api api = new StragGsm12Api();
					api.look(true);
					log.info("Таймер Страж GSM 1.2 найден");
					pw = new StragGsmWatchDog(api);
				} catch (NoSuchDeviceException ex1) {
					log.info("Таймер Страж GSM 1.2 не найден");
					pw = null;
				}
			}
			return pw;
		} catch (Throwable ex) {
			log.error("Не найдены необходимые библиотеки для StragGSM");
			return null;
		}
	}

	public static WatchDog createInstance(DeviceType type, SerialPort serialPort, WatchDogSettings settings) {
		// A null type or port returns null before any other check; External ignores the port yet
		// still needs a non-null one here.
		if (type != null && serialPort != null) {
			WatchDog watchDog = null;
			// Types of another device class throw IllegalArgumentException; WatchDog-class types
			// not listed below return null.
			switch (type.getDeviceClass()) {
			case WatchDog:
				switch (type) {
				case Osmp:
					watchDog = new OsmpWatchDog(serialPort);
					break;
				case Online:
					watchDog = new OnlineWatchDog(serialPort);
					break;
				case Software:
					// Probes for a Strag GSM timer first; the port-based software watchdog is
					// built only when that probe returns null.
					watchDog = createInstance();
					if (watchDog == null) {
						watchDog = new SoftwareWatchDog(serialPort);
					}
					break;
				case SimpleRTS:
					watchDog = new SimpleWathDog(serialPort);
					break;
				case TorteZa:
					watchDog = new TorteZaWatchDog(serialPort);
					break;
				case Alarm:
					// Settings must be non-null here because the Alarm driver reads their switch
					// map in its constructor.
					watchDog = new AlarmWatchDog(serialPort, settings);
					break;
				case Avangard:
					watchDog = new AvangardWatchDog(serialPort);
					break;
				case External:
					watchDog = new ExternalWatchDog(settings);
					break;
				case Sapfir:
					watchDog = new SapfirWatchDog(serialPort);
					break;
				case LDog:
					watchDog = new LDogWatchDog(serialPort);
					break;
				case Karat1:
					watchDog = new Karat1WatchDog(serialPort);
					break;
				case Karat2:
					watchDog = new Karat2WatchDog(serialPort);
					break;
				case Avangard2:
					watchDog = new AvgWatchDog(serialPort);
					break;
				default:
					break;
				}
				return watchDog;
			default:
				throw new IllegalArgumentException("Неверно указан тип");
			}
		}
		return null;
	}

	public static WatchDogDescriptor createDescriptor(DeviceType type) {
		WatchDogDescriptor wds = null;
		// A null type throws NullPointerException here; Alarm gets a preset layout, and every
		// other watchdog type gets an empty descriptor whose isAllowRemap is false.
		switch (type.getDeviceClass()) {
		case WatchDog:

			switch (type) {
			case Alarm:
				wds = new AlarmWatchDogDescriptor();
				break;
			default:
				wds = new WatchDogDescriptor();
				break;
			}

			return wds;
		default:
			throw new IllegalArgumentException("Неверно указан тип");
		}
	}
}

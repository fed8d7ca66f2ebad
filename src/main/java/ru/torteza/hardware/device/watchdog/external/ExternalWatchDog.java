/*
 * Hands watchdog work to the operating system through OsApi, using one shared settings object. The
 * constructor starts a daemon thread that waits and then initialises the watchdog with the
 * configured PC reset timeout. resetModem asks the OS to reboot the modem on the configured
 * channel. OS failures in both paths are logged and not passed to callers.
 */
package ru.torteza.hardware.device.watchdog.external;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.hardware.device.watchdog.WatchDogSettings;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.os.OsApi;
import ru.torteza.system.util.os.OsException;

public class ExternalWatchDog extends BaseWatchDog {

    private Logger log;
    private WatchDogSettings settings;

    public ExternalWatchDog(WatchDogSettings settings) {
        this.log = Logger.getLogger("watchdog");
        this.settings = settings;
        // A daemon thread keeps the delayed initialisation out of the constructor and does not
        // keep the JVM alive.
        Thread th = new Thread(new Init(), "ExternalWatchdogInit");
        th.setDaemon(true);
        th.start();
    }

    @Override
    public void resetModem() throws IOException {
        try {
            log.info("Параметры таймера: " + settings);
            // With no settings, or with a null channel, an empty string is passed, so the OS call
            // never receives the text "null".
            if (settings == null) {
                OsApi.getInstance().rebootModem("");
            } else {
                OsApi.getInstance().rebootModem("" + (settings.getModemChannel() != null ? settings.getModemChannel() : ""));
            }
            log.info("Перезагрузка модема выполнена успешно");
        } catch (OsException ex) {
            log.info("Ошибка при перезагрузке модема", ex);
        }

    }

    @Override
    public DeviceInfo getInfo() {
        return new DeviceInfo(DeviceType.External);
    }

    private class Init implements Runnable {

        @Override
        public void run() {
            ThreadUtil.sleep(10000);
            log.info("Инициализирую устройство");
            try {
                // If settings is null, the resulting exception is caught below and logged like any
                // other initialisation failure.
                OsApi.getInstance().initWatchdog("" + (settings.getPcResetTimeout() != null ? settings.getPcResetTimeout() : ""));
                log.info("Успех");
            } catch (Exception ex) {
                log.error("Ошибка при инициализации", ex);
            }
        }
    }
}

/*
 * Wraps SapfirApi as a BaseWatchDog. At construction it opens the port once to read the model
 * name, firmware version and firmware date into a DeviceInfo. Each resetModem call opens the port,
 * sends the modem reset and closes it again, so the port is not held open between calls.
 */
package ru.torteza.hardware.device.watchdog.sapfir;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;

public class SapfirWatchDog extends BaseWatchDog {
    private SapfirApi api;

    private DeviceInfo info;

    private Logger log = Logger.getLogger("watchdog");

    public SapfirWatchDog(SerialPort port) {
        api = new SapfirApi(port);
        info = new DeviceInfo(DeviceType.Sapfir);
        info.setVendor("Сапфир");
        info.setPort(port.getName());
        try {
            api.open();
            info.setModel(api.getName());
            info.setFirmware(api.getFirmwareVersion() + " " + api.getFirmwareDate());
            log.info("Получено информация таймера: " + info);
        } catch (Exception e) {
            log.error("Ошибка при запросе названия: ", e);
            info.setModel("Сапфир");
        } finally {
            api.close();
        }
    }


    @Override
    public void resetModem() throws IOException {
        log.info("Запрос на перезагрузку модема");
        try {
            api.open();
            api.resetModem();
            log.info("Модем успешно перезагружен");
        } catch (IOException e) {
            // The failure is logged and rethrown so callers still see it; finally closes the port
            // either way.
            log.info("Сбой при перезагрузке модема", e);
            throw e;
        } finally {
            api.close();
        }
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }
}

/*
 * Power-cycles a modem through a relay board: resetModem opens the port, sends mask 0x10, waits
 * ten seconds, sends 0xff, and closes the port in every case. The device info is built once in the
 * constructor and returned unchanged.
 */
package ru.torteza.hardware.device.watchdog.karat;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;

public class Karat1WatchDog extends BaseWatchDog {

    private DeviceInfo info;
    private Karat1Api api;
    private Logger log;

    public Karat1WatchDog(SerialPort port) {
        log = Logger.getLogger("watchdog");
        // With additivity off, messages to the shared "watchdog" logger stop going to parent
        // appenders, for every class using it.
        log.setAdditivity(false);
        api = new Karat1Api(port);
        info = new DeviceInfo(DeviceType.Karat1);
        info.setVendor("Karat2");
        info.setPort(port.getName());
    }

    @Override
    public void resetModem() throws IOException {
        try {
            api.open();
            api.modifyRelayMask(0x10);
            //пауза
            try {
                // If the sleep is interrupted, 0xff is not sent, the interrupt flag is restored,
                // and the method returns normally after closing the port.
                Thread.sleep(10000);
                api.modifyRelayMask(0xff);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            api.close();
        }
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }
}

/*
 * Power-cycles a modem by clearing three relay bits, waiting ten seconds and setting them again,
 * with the port opened for the sequence and always closed at the end. The device info is fixed at
 * construction.
 */
package ru.torteza.hardware.device.watchdog.karat;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;

public class Karat2WatchDog extends BaseWatchDog {

    private DeviceInfo info;
    private Karat2Api api;
    private Logger log;

    public Karat2WatchDog(SerialPort port) {
        log = Logger.getLogger("watchdog");
        log.setAdditivity(false);
        api = new Karat2Api(port);
        info = new DeviceInfo(DeviceType.Karat2);
        info.setVendor("Karat2");
        info.setPort(port.getName());
    }

    @Override
    public void resetModem() throws IOException {
        try {
            api.open();
            // ~(0x10|0x08|0x04) is ~0x1C, whose low byte is 0xE3: the three relay bits are clear
            // and every other bit is set.
            api.modifyRelayMask(~(Karat2Api.RLC1_ON | Karat2Api.RLC2_ON | Karat2Api.RLC3_ON));
            //пауза
            try {
                // An interrupt skips re-sending 0x1C, restores the interrupt flag, and returns
                // normally after the port is closed.
                Thread.sleep(10000);
                api.modifyRelayMask(Karat2Api.RLC1_ON | Karat2Api.RLC2_ON | Karat2Api.RLC3_ON);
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

/*
 * Adapts SimpleApi to BaseWatchDog, opening the port only for the length of each RTS pulse.
 */
package ru.torteza.hardware.device.watchdog.simple;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;

public class SimpleWathDog extends BaseWatchDog {

    private SimpleApi api;
    private DeviceInfo info = new DeviceInfo(DeviceType.SimpleRTS);


    public SimpleWathDog(SerialPort port) {
        info.setModel("SimpleRTS");
        info.setPort(port.getName());
        api = new SimpleApi(port);

        // Construction pulses the reset once; an IOException from that pulse is ignored and the
        // object is still built.
        try {
            resetModem();
        } catch (IOException e) {
        }
    }

    @Override
    public void resetModem() throws IOException {
        // Errors propagate to the caller after finally closes the port.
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
        return info;
    }

}

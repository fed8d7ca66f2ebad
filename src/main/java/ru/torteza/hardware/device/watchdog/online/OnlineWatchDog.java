/*
 * Resets the modem behind an Online watchdog by sending the power-off command, waiting 10 seconds
 * and sending the power-on command. The whole sequence runs inside one synchronized call that
 * keeps the port open throughout, and this class runs no background pinger.
 */
package ru.torteza.hardware.device.watchdog.online;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;

public class OnlineWatchDog extends BaseWatchDog {

    private OnlineApi api;
    private DeviceInfo info;

    public OnlineWatchDog(SerialPort serialPort) {
        api = new OnlineApi(serialPort);
        info = new DeviceInfo(DeviceType.Online);
        info.setVendor("Online");
        info.setModel("Online");
        info.setPort(serialPort.getName());
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }
    @Override
    public synchronized void resetModem() throws IOException {
        try {
            api.open();
            api.turnOffModem();
            Thread.sleep(10 * 1000L);
            api.turnOnModem();
        }
        catch (Exception e) {
            // Any failure, including an interrupted sleep, becomes an IOException that carries
            // only the message; the port is still closed in finally.
            throw new IOException(e.getMessage());
        } finally {
            api.close();
        }
    }
}

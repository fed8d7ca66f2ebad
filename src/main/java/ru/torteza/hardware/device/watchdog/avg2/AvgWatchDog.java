/*
 * Keeps a serial watchdog board from firing. The constructor starts a daemon thread that opens the
 * port, sends the ping command and closes the port, then calls ThreadUtil.sleep(10000) and
 * repeats. resetModem cuts and restores modem power through the same Avg2Api. Both port users are
 * synchronized on this object, so a modem reset and a ping never use the open port at the same
 * time.
 */
package ru.torteza.hardware.device.watchdog.avg2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class AvgWatchDog extends BaseWatchDog {
    private Avg2Api api;
    /**
     * This is set before the constructor body runs, so it is ready when Avg2Api and its Connection
     * receive it.
     */
    private Logger log = Logger.getLogger("watchdog");
    private DeviceInfo info;

    public AvgWatchDog(SerialPort port) {
        if (port == null)
            throw new NullPointerException("Port is not set");
        this.api = new Avg2Api(port, log);
        this.info = new DeviceInfo(DeviceType.Avangard2);
        info.setVendor("Авангард");
        info.setPort(port.getName());
        Thread thread = new Thread(new WatchDogThread(), "watchdog");
        // A daemon thread does not keep the JVM running on its own.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void resetModem() throws IOException {
        try {
            api.open();
            api.modemPowerOff();
            try {
                // Power stays off for 5000 ms. If the sleep is interrupted, the interrupt flag is
                // restored and power-on is skipped, but the port is still closed.
                Thread.sleep(5000);
                api.modemPowerOn();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            api.close();
        }
    }

    private synchronized void resetTimer() throws IOException {
        try {
            api.open();
            api.pingPc();
        } catch (IOException e) {
            throw e;
        } finally {
            api.close();
        }
    }

    public DeviceInfo getInfo() {
        return info;
    }

    private class WatchDogThread implements Runnable {
        public void run() {
            log.info("Start thread");
            // Only an interrupt of this thread ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    log.info("Ping watchdog");
                    resetTimer();
                } catch (IOException ex) {
                    // An I/O failure is logged and the loop carries on, so one missed ping does
                    // not stop later ones.
                    log.error("Ошибка при сбросе таймера: ", ex);
                }
                ThreadUtil.sleep(10000);
            }
            log.info("Stop thread");
        }
    }

}

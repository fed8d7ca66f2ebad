/*
 * Drives a watchdog board over a serial port through LDogApi. A daemon thread created in the
 * constructor reads the timeout settings once, then sends the timer start command every 10 seconds
 * until its interrupt flag is set. resetModem can be called from other threads at any time. Every
 * device operation opens the port, sends one command and closes it in a finally block. All of
 * these methods are synchronized on this object, so a modem reset and a timer ping never use the
 * port at the same moment.
 */
package ru.torteza.hardware.device.watchdog.ldog;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class LDogWatchDog extends BaseWatchDog {

    private LDogApi api;
    private DeviceInfo info;
    private Logger log = Logger.getLogger("watchdog");
    /**
     * Written only by getTimeouts on the pinger thread, where it is also logged; it stays null if
     * that first read fails, and no retry follows.
     */
    private LDogTimeouts timeouts;

    public LDogWatchDog(SerialPort port) {
        log.setAdditivity(false);
        api = new LDogApi(port);
        info = new DeviceInfo(DeviceType.LDog);
        info.setVendor("Liskom");
        info.setPort(port.getName());
        // The daemon flag lets the JVM exit while this loop is still running.
        Thread th = new Thread(new WatchDogThread(), "LiskomWatchDogPinger");
        th.setDaemon(true);
        th.start();
    }

    @Override
    public synchronized void resetModem() throws IOException {
        try {
            api.open();
            api.resetModem();
        }
        catch (IOException e) {
            throw e;
        } finally {
            api.close();
        }
    }

    private synchronized void resetTimer() throws IOException {
        try {
            api.open();
            api.startTimer();
        }
        catch (IOException e) {
            throw e;
        } finally {
            api.close();
        }
    }

    private synchronized void getTimeouts() throws IOException {
        try {
            api.open();
            timeouts = api.getTimeouts();
        }
        catch (IOException e) {
            throw e;
        } finally {
            api.close();
        }
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    private class WatchDogThread implements Runnable {

        @Override
        public void run() {
            log.info("Start thread");
            if (timeouts == null) {
                try {
                    getTimeouts();
                    log.info(timeouts);
                }
                catch (IOException ex) {
                    log.error(ex, ex);
                }
            }
            // The loop runs until the thread's interrupt flag is set; a failed ping is only
            // logged, and the next attempt follows after the 10-second pause.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    resetTimer();
                }
                catch (IOException ex) {
                    log.error("Ошибка при сбросе таймера: ", ex);
                }
                ThreadUtil.sleep(10 * 1000L);
            }
            log.info("Stop thread");
        }
    }
}

/*
 * Drives the serial watchdog through TorteZaApi and keeps its timer alive from a background
 * thread. The constructor starts a daemon thread that starts the timer and then calls startTimer
 * again after each 10000 ms sleep. The thread stops the timer when its loop ends. All port work
 * runs in synchronized methods that open, use and close the port, so the pinger never uses the
 * port at the same time as resetModem or getInfo.
 */
package ru.torteza.hardware.device.watchdog.torteza;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class TorteZaWatchDog extends BaseWatchDog {

    private TorteZaApi api;
    private Logger log;
    DeviceInfo info;

    /**
     * A null port fails inside TorteZaApi before any field here is set and before the thread
     * starts.
     */
    public TorteZaWatchDog(SerialPort serialPort) {
        api = new TorteZaApi(serialPort);
        info = new DeviceInfo(DeviceType.TorteZa);
        info.setVendor("TorteZa");
        info.setPort(serialPort.getName());
        log = Logger.getLogger("watchdog");
        // Stops the shared "watchdog" logger from passing events to parent appenders, for every
        // user of that logger name.
        log.setAdditivity(false);
        Thread th = new Thread(new WatchDogThread(), "TorteZaWatchDogPinger");
        // As a daemon, the pinger does not keep the JVM running.
        th.setDaemon(true);
        th.start();
    }

    @Override
    public synchronized void resetModem() throws IOException {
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
    public synchronized DeviceInfo getInfo() {
        try {
            api.open();
            info.setModel(api.getVersion());
            log.info("Получено имя таймера: " + info.getModel());
        } catch (Exception e) {
            log.error("Ошибка при запросе названия: ", e);
            // Any failure falls back to the plain model name, so getInfo never throws.
            info.setModel("TorteZa");
        } finally {
            api.close();
        }
        return info;
    }

    private synchronized void startTimer() throws IOException {
        try {
            api.open();
            api.startTimer();
        } catch (IOException e) {
            throw e;
        } finally {
            api.close();
        }
    }

    private synchronized void stopTimer() {
        try {
            api.open();
            api.stopTimer();
        } catch (Exception e) {
            log.error("Ошибка при остановке таймера: " + e.getMessage());
        } finally {
            api.close();
        }
    }

    private class WatchDogThread implements Runnable {

        @Override
        public void run() {
            log.info("Start thread");
            try {
                // If this first start fails, the loop never runs and the thread goes straight to
                // stopping the timer.
                startTimer();
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // A failed restart is logged and tried again on the next cycle.
                        startTimer();
                    } catch (IOException ex) {
                        log.error("Ошибка при сбросе таймера: ", ex);
                    }
                    ThreadUtil.sleep(10000L);
                }
            } catch (IOException ex) {
                log.error("Ошибка при запуске таймера", ex);
            } finally {
                // Runs on every exit from the loop, including a runtime exception, and logs its
                // own errors rather than throwing.
                stopTimer();
            }
            log.info("Stop thread");
        }
    }
}

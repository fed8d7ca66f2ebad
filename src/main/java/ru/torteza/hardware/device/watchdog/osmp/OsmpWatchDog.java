/*
 * Keeps an OSMP watchdog timer fed from a daemon thread started in the constructor. Before that
 * thread starts, the constructor reads the device's version as its model name. The thread then
 * waits two minutes, starts the timer, resets it every 10 seconds and stops it when the loop ends.
 * Every device operation opens the port, sends one command and closes it. The synchronized methods
 * keep a resetModem call from another thread off the port while a ping runs.
 */
package ru.torteza.hardware.device.watchdog.osmp;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class OsmpWatchDog extends BaseWatchDog {
    
    private OsmpApi api;
    private DeviceInfo info;
    private Logger log = Logger.getLogger("watchdog");

    public OsmpWatchDog(SerialPort serialPort) {
        log.setAdditivity(false);
        api = new OsmpApi(serialPort);
        info = new DeviceInfo(DeviceType.Osmp);
        info.setVendor("ОСМП");
        info.setPort(serialPort.getName());
        // The port is opened here only for the name query and is closed in finally before the
        // pinger thread starts.
        try {
            api.open();
            info.setModel(api.getVersion());
            log.info("Получено имя таймера: " + info.getModel());
        }
        catch (Exception e) {
            log.error("Ошибка при запросе названия: ", e);
            info.setModel("ОСМП"); // если не удалось получить, то заменим на ОСМП
        }
        finally {
            api.close();
        }
        Thread th = new Thread(new WatchDogThread(), "OsmpWatchDogPinger");
        th.setDaemon(true);
        th.start();
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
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
    
    private synchronized void startTimer() throws IOException {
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

    /**
     * Catches every exception and logs only its message, so a failure here in the pinger's finally
     * block does not propagate out of run.
     */
    private synchronized void stopTimer() {
        try {
            api.open();
            api.stopTimer();
        }
        catch (Exception e) {
            log.error("Ошибка при остановке таймера: " + e.getMessage());
        } finally {
            api.close();
        }
    }     
    

    
    private synchronized void resetTimer() throws IOException {
        try {
            api.open();
            api.resetTimer();
        }
        catch (IOException e) {
            throw e;
        } finally {
            api.close();
        }
    }
    
    private class WatchDogThread implements Runnable {

        @Override
        public void run() {
            log.info("Start thread");
                    
            try {
                // The two-minute delay comes before the timer is started. If startTimer throws,
                // the loop is skipped and the finally block still sends the stop command.
                ThreadUtil.sleep(2 * 60 * 1000L);

                startTimer();

                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // A failed reset is logged, and the loop continues after the next
                        // 10-second pause.
                        resetTimer();
                    }
                    catch (IOException ex) {
                        log.error("Ошибка при сбросе таймера: ", ex);
                    }
                    ThreadUtil.sleep(10 * 1000L);
                }            
            }
            catch (IOException ex) {
                log.error("Ошибка при запуске таймера", ex);
            }
            finally {
                stopTimer();
            }

            log.info("Stop thread");
        }
    }    
}

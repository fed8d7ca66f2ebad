/*
 * Runnable that, once a minute until its thread is interrupted, compares how far the system clock
 * moved against how far the application mark moved, and logs when they differ by more than 5
 * seconds.
 */
package ru.torteza.app.timer;

import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.system.util.AppTimeMarker;
import ru.torteza.system.util.SystemTimeMarker;

/**
 * Раз в минуту сверяет системные часы с монотонным таймером и пишет в журнал о переводе часов
 * (больше чем на 5 секунд).
 */
public class TimerThread implements Runnable {

    private final Logger log = Logger.getLogger("maintenance");

    private final AppTimeMarker appTime = new AppTimeMarker();
    private final SystemTimeMarker systemTime = new SystemTimeMarker();

    @Override
    public void run() {
        long app = appTime.getMark();
        long sys = systemTime.getMark();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
            long a = appTime.getMark();
            long s = systemTime.getMark();
            // The system clock gain minus the application mark gain over the same interval, in
            // milliseconds (new Date treats s as milliseconds). Example: the app mark gains 60000
            // while the clock gains 70000, so shift is 10000 and the log says 10 s. Integer
            // division truncates, so a shift of 7500 reports 7.
            long shift = (s - sys) - (a - app);
            if (Math.abs(shift) > 5000) {
                log.info("Системные часы переведены на " + (shift / 1000) + " с, текущее время: " + new Date(s));
            }
            // Both baselines move forward every cycle, so a single clock change is reported once
            // and not again on each later minute.
            app = a;
            sys = s;
        }
    }
}

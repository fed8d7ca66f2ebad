package ru.torteza.app.task;

import org.apache.log4j.Logger;

import ru.torteza.gui.useraction.UserAction;

/**
 * Имитирует действия пользователя каждые 10 секунд, пока выполняется задача
 */
public class ActiveRunnable implements Runnable {

    private final Logger log;

    private boolean quit;

    public ActiveRunnable(Logger log) {
        this.log = log;
    }

    public void quit() {
        quit = true;
        synchronized (this) {
            notifyAll();
        }
    }

    public void run() {
        try {
            while (!quit) {
                log.info("||||  Make user action");
                UserAction.getInstance().update();
                synchronized (this) {
                    // The timeout bounds each wait, so the loop ends at most 10 s after quit
                    // even if the notify comes before this wait.
                    wait(10 * 1000);
                }
            }
            UserAction.getInstance().update();
            log.info("||||  Stop activity emulator");
        } catch (InterruptedException ex) {
            // An interrupt ends the loop without the final update and restores the flag for
            // the pool thread.
            Thread.currentThread().interrupt();
        }
    }
}

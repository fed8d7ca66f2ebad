package ru.torteza.application;

import org.apache.log4j.Logger;

/**
 * Пишет в лог исключения, не пойманные в потоках.
 */
public class UncaughtExceptionListener implements Thread.UncaughtExceptionHandler {

    private static final Logger log = Logger.getRootLogger();

    public void uncaughtException(Thread t, Throwable e) {
        log.error("Необработанное исключение в потоке " + t.getName(), e);
    }
}

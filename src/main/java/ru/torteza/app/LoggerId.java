package ru.torteza.app;

import org.apache.log4j.Logger;

/**
 * Shared loggers of the screens ("gui") and of the payment chain ("pay").
 */
public final class LoggerId {
    public static final Logger GUI = Logger.getLogger("gui");
    public static final Logger PAY = Logger.getLogger("pay");

    private LoggerId() {
    }
}

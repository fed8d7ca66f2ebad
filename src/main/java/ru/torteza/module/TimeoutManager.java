package ru.torteza.module;

/**
 * Gives the inactivity timeout (seconds) of a module by its type.
 */
public class TimeoutManager {

    /** Timeout used when nothing else is set. */
    public static final int DEFAULT_TIMEOUT = 60;

    private static TimeoutManager instance = new TimeoutManager();

    public static TimeoutManager getInstance() {
        return instance;
    }

    public static void setInstance(TimeoutManager manager) {
        instance = manager;
    }

    public int getTimeout(int moduleType) {
        return DEFAULT_TIMEOUT;
    }
}

package ru.torteza.app;

/**
 * Version of the terminal program, written to the log at start.
 */
public final class DaemonVersion {
    public static final String version = "1.0";

    private DaemonVersion() {
    }
}

package ru.torteza.update.updater;

/**
 * Confirms without asking anybody: the update and the restart are accepted, a failed download is
 * retried up to the given number of times.
 */
public class AutoUpdateControl implements UpdateControl {
    private final int retries;

    public AutoUpdateControl(int retries) {
        this.retries = retries;
    }

    public boolean confirmUpdate(int size) {
        return true;
    }

    public boolean confirmRetry(int errorCount, Exception ex) {
        return errorCount < retries;
    }

    public boolean confirmRestart() {
        return true;
    }
}

package ru.torteza.update.updater;

/**
 * Decisions asked from the owner of an update request.
 */
public interface UpdateControl {
    boolean confirmUpdate(int size);

    boolean confirmRetry(int errorCount, Exception ex);

    boolean confirmRestart();
}

package ru.torteza.update.updater.exceptions;

/**
 * Base of the updater errors. A global error means the update could not run at all, a local one
 * that this attempt failed.
 */
public class UpdateException extends Exception {
    private final boolean globalError;

    public UpdateException(boolean globalError, String message) {
        super(message);
        this.globalError = globalError;
    }

    public UpdateException(boolean globalError, String message, Throwable cause) {
        super(message, cause);
        this.globalError = globalError;
    }

    public boolean isGlobalError() {
        return globalError;
    }
}

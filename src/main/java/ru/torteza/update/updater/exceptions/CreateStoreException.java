package ru.torteza.update.updater.exceptions;

/**
 * The update store could not be created from its settings.
 */
public class CreateStoreException extends UpdateException {
    public CreateStoreException(String message) {
        super(true, message);
    }

    public CreateStoreException(Exception cause) {
        super(true, String.valueOf(cause.getMessage()), cause);
    }
}

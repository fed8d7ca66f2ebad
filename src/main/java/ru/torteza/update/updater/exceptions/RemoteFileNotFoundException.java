package ru.torteza.update.updater.exceptions;

/**
 * The store has no such file.
 */
public class RemoteFileNotFoundException extends UpdateException {
    public RemoteFileNotFoundException(String message) {
        super(false, message);
    }
}

package ru.torteza.update.updater.exceptions;

/**
 * The local folders cannot take the update (missing, not a folder, no free space, no write).
 */
public class InvalidStoreException extends UpdateException {
    public InvalidStoreException(String message) {
        super(true, message);
    }

    public InvalidStoreException(String message, Exception cause) {
        super(true, message, cause);
    }
}

package ru.torteza.update.updater.exceptions;

/**
 * list.xml changed on the server during the download: the update process has to start again.
 */
public class ChangeStoreException extends UpdateException {
    public ChangeStoreException(String message) {
        super(false, message);
    }
}

package ru.torteza.update.updater.exceptions;

/**
 * A downloaded file (or list.xml) does not match its checksum or cannot be read.
 */
public class CorruptedFileException extends UpdateException {
    public CorruptedFileException(String message) {
        super(false, message);
    }

    public CorruptedFileException(Throwable cause) {
        super(false, String.valueOf(cause.getMessage()), cause);
    }
}

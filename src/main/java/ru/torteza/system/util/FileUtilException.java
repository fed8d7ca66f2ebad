package ru.torteza.system.util;

/**
 * Ошибка при работе с файлами и директориями
 */
public class FileUtilException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileUtilException(String message) {
        super(message);
    }

    public FileUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}

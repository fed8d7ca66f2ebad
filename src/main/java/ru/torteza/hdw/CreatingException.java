package ru.torteza.hdw;

/**
 * Ошибка создания драйвера или описания устройства в фабриках.
 */
public class CreatingException extends Exception {

    public CreatingException(String message) {
        super(message);
    }

    public CreatingException(Throwable cause) {
        super(cause);
    }

    public CreatingException(String message, Throwable cause) {
        super(message, cause);
    }
}

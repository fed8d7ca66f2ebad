package ru.torteza.hdw;

/**
 * Ошибка подготовки или выполнения обновления прошивки устройства.
 */
public class UpdateFailureException extends Exception {

    public UpdateFailureException(String message) {
        super(message);
    }

    public UpdateFailureException(Throwable cause) {
        super(cause);
    }
}

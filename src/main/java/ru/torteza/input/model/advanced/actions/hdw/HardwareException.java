/*
 * Checked exception for a device failure during a scenario request, built from a message with or
 * without the underlying cause.
 */
package ru.torteza.input.model.advanced.actions.hdw;

/**
 * Ошибка устройства при выполнении запроса сценария.
 */
public class HardwareException extends Exception {

    public HardwareException(String message) {
        super(message);
    }

    public HardwareException(String message, Throwable cause) {
        super(message, cause);
    }
}

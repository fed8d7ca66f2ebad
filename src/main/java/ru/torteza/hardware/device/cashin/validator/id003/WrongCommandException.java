package ru.torteza.hardware.device.cashin.validator.id003;

/**
 * Устройство ответило на команду кодом 0x4B (неверная команда).
 */
public class WrongCommandException extends Exception {

    public WrongCommandException(String message) {
        super(message);
    }
}

package ru.torteza.hardware.device.modem;

/**
 * Ошибка обмена с модемом или неожиданный ответ модема
 */
public class ModemException extends Exception {

    public ModemException(String message) {
        super(message);
    }

    public ModemException(Throwable cause) {
        super(cause);
    }
}

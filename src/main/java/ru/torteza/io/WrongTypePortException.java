package ru.torteza.io;

import java.io.IOException;

/**
 * Устройство не является портом нужного типа.
 */
public class WrongTypePortException extends IOException {

    public WrongTypePortException(String message) {
        super(message);
    }
}

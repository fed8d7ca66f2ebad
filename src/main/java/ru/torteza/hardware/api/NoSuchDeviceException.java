package ru.torteza.hardware.api;

/**
 * No device of the expected type answers on the port.
 */
public class NoSuchDeviceException extends Exception {

    public NoSuchDeviceException() {
        super();
    }

    public NoSuchDeviceException(String message) {
        super(message);
    }

    public NoSuchDeviceException(Throwable cause) {
        super(cause);
    }
}

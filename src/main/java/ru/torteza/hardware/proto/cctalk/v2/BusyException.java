package ru.torteza.hardware.proto.cctalk.v2;

/**
 * Thrown by Connection when the reply header is 6 (BUSY).
 */
public class BusyException extends Exception {

    public BusyException(String message) {
        super(message);
    }
}

package ru.torteza.hardware.proto.essp;

/**
 * The device answered an SSP command with a status other than OK (0xF0).
 */
public class SSPException extends Exception {

    public SSPException(String message) {
        super(message);
    }
}

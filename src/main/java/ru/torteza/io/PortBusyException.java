/*
 * An IOException signalling that the port is busy, declared by Port.open.
 */
package ru.torteza.io;

import java.io.IOException;

/**
 * Порт занят.
 */
public class PortBusyException extends IOException {

    public PortBusyException(String message) {
        super(message);
    }
}

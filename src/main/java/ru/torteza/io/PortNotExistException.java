/*
 * An IOException signalling that the named port does not exist, declared by Port.open.
 */
package ru.torteza.io;

import java.io.IOException;

/**
 * Порт не существует.
 */
public class PortNotExistException extends IOException {

    public PortNotExistException(String message) {
        super(message);
    }
}

/*
 * Signals that an operating system command failed, carrying either a message or the underlying
 * cause.
 */
package ru.torteza.system.util.os;

/**
 * Команда операционной системы не выполнена
 */
public class OsException extends Exception {

    public OsException(String message) {
        super(message);
    }

    public OsException(Throwable cause) {
        super(cause);
    }
}

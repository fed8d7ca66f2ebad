/*
 * Checked exception for a failed server call. When it is built from a cause, its message is the
 * cause's toString.
 */
package ru.torteza.srv.connector;

/**
 * Ошибка обращения к серверу.
 */
public class ConnectorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Throwable cause) {
        super(cause);
    }
}

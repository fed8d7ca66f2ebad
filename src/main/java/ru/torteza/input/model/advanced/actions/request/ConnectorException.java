/*
 * Checked exception that wraps the cause of a failed connection during a server request.
 */
package ru.torteza.input.model.advanced.actions.request;

/**
 * Ошибка связи при advanced-запросе.
 */
public class ConnectorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectorException(Throwable cause) {
        super(cause);
    }
}

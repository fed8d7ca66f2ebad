/*
 * Checked exception for invalid connector settings. When it is built from a cause, its message
 * becomes the cause's toString.
 */
package ru.torteza.srv.connector;

/**
 * Ошибка настроек коннектора.
 */
public class ConnectorConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectorConfigurationException(String message) {
        super(message);
    }

    public ConnectorConfigurationException(Throwable cause) {
        super(cause);
    }
}

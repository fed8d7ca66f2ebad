/*
 * Checked exception for failures reading or writing the terminal configuration, with a message and
 * an optional underlying cause.
 */
package ru.torteza.app.configuration;

/**
 * Ошибка чтения или записи конфигурации терминала
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

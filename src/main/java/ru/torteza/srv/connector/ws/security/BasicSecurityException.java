/*
 * Checked exception for security setup failures. When it is built from a cause, its message
 * becomes the cause's toString.
 */
package ru.torteza.srv.connector.ws.security;

/**
 * Ошибка ключей, подписи или настроек SSL.
 */
public class BasicSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public BasicSecurityException(String message) {
        super(message);
    }

    public BasicSecurityException(Throwable cause) {
        super(cause);
    }
}

/*
 * Checked exception that carries a message and the cause of a failed client setup.
 */
package ru.torteza.fs.client.errors;

/**
 * HTTP-клиент не создан.
 */
public class CreateClientException extends Exception {

    public CreateClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

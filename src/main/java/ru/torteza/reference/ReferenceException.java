/*
 * Checked exception holding only a message, without a cause.
 */
package ru.torteza.reference;

/**
 * Справочники недоступны.
 */
public class ReferenceException extends Exception {

    public ReferenceException(String message) {
        super(message);
    }
}

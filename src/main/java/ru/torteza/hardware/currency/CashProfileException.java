/*
 * Checked exception that carries only a message. Cash throws it for codes without a CashFactory
 * profile.
 */
package ru.torteza.hardware.currency;

/**
 * Валюта не поддерживается.
 */
public class CashProfileException extends Exception {

    public CashProfileException(String message) {
        super(message);
    }
}

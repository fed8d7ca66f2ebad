package ru.torteza.hardware.currency;

/**
 * Номинала нет среди купюр (монет) валюты.
 */
public class WrongNominalException extends Exception {

    public WrongNominalException(String message) {
        super(message);
    }
}

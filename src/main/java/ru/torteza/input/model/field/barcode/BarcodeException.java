/*
 * Thrown by BarcodeParser.parse when the barcode is null or does not match the pattern.
 */
package ru.torteza.input.model.field.barcode;

/**
 * Штрихкод не разобран.
 */
public class BarcodeException extends Exception {

    public BarcodeException(String message) {
        super(message);
    }
}

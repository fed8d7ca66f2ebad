package ru.torteza.hdw.dev.crd;

/**
 * Ошибка работы с кардридером.
 */
public class CardReaderException extends Exception {

    public CardReaderException(String message) {
        super(message);
    }
}

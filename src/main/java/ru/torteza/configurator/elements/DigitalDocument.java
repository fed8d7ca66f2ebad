/*
 * Document for text fields that accepts only digit characters, up to the length given.
 */
package ru.torteza.configurator.elements;

/**
 * Только цифры, не более maxLen
 */
public class DigitalDocument extends LimitedDocument {

    public DigitalDocument(int maxLen) {
        super(maxLen);
    }

    @Override
    protected boolean isAllowed(char c) {
        return Character.isDigit(c);
    }
}

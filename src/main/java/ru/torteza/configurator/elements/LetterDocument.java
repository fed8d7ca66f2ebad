package ru.torteza.configurator.elements;

/**
 * Любые печатные символы, не более maxLen
 */
public class LetterDocument extends LimitedDocument {

    public LetterDocument(int maxLen) {
        super(maxLen);
    }

    @Override
    protected boolean isAllowed(char c) {
        return !Character.isISOControl(c);
    }
}

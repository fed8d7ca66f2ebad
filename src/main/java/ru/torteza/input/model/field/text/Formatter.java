package ru.torteza.input.model.field.text;

/**
 * Turns a field value into the text shown or sent.
 */
public interface Formatter {

    public String format(String value);
}

/*
 * A Modificator that returns the value unchanged, null included.
 */
package ru.torteza.input.model.field.text;

/**
 * Значение не меняется.
 */
public class VoidModificator implements Modificator {

    public static final long serialVersionUID = 0L;

    @Override
    public String modify(String value) {
        return value;
    }
}

package ru.torteza.input.model.field.text;

import java.io.Serializable;

/**
 * Значение показывается как есть (пустая строка вместо null).
 */
public class VoidFormatter implements Formatter, Serializable {

    public static final long serialVersionUID = 0L;

    @Override
    public String format(String value) {
        return value == null ? "" : value;
    }
}

package ru.torteza.input.model.field.text;

import java.io.Serializable;

/**
 * Форматирует значение по одной маске ('*' - символ значения), пустые позиции - пробелы.
 */
public class SimpleFormatter implements Formatter, Serializable {

    public static final long serialVersionUID = 0L;

    private final String mask;

    public SimpleFormatter(String mask) {
        this.mask = mask;
    }

    @Override
    public String format(String value) {
        return RegexFormatter.applyMask(mask, value == null ? "" : value, ' ', false);
    }
}

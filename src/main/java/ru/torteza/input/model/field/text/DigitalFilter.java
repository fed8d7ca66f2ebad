package ru.torteza.input.model.field.text;

import java.io.Serializable;

/**
 * Пропускает только цифры, а с разрешенной точкой - и десятичный разделитель ('.' или ',').
 */
public class DigitalFilter implements Filter, Serializable {

    public static final long serialVersionUID = 0L;

    private final boolean dot;

    public DigitalFilter(boolean dot) {
        this.dot = dot;
    }

    @Override
    public boolean isAllowed(char ch, int position) {
        return (ch >= '0' && ch <= '9') || (dot && (ch == '.' || ch == ','));
    }
}

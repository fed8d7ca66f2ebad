package ru.torteza.input.model;

import java.io.Serializable;

/**
 * Введенное значение поля формы с битами свойств (2048 - PRIVATE: значение не пишется в лог).
 */
public class InputElement implements Serializable {

    static final long serialVersionUID = 1L;

    private int flags;

    /** Введенное значение */
    private String value;

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public String getValue() {
        return value;
    }
}

package ru.torteza.io.serial;

/**
 * Чётность; code - значение, которое принимает нативная библиотека.
 */
public enum Parity {
    None(0),
    Even(2),
    Mark(3);

    private final int code;

    private Parity(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package ru.torteza.io.serial;

/**
 * Количество стоповых бит; code - значение, которое принимает нативная библиотека.
 */
public enum StopBits {
    One(1);

    private final int code;

    private StopBits(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

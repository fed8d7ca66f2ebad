package ru.torteza.io.serial;

/**
 * Количество бит данных; code - значение, которое принимает нативная библиотека.
 */
public enum DataBits {
    Seven(7),
    Eight(8);

    private final int code;

    private DataBits(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package ru.torteza.io.serial;

/**
 * Управление потоком; code - значение, которое принимает нативная библиотека.
 */
public enum Flow {
    None(0),
    XonXoff(2);

    private final int code;

    private Flow(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package ru.torteza.io.serial;

/**
 * Какие буферы порта сбрасывать; code - значение, которое принимает нативная библиотека.
 */
public enum Flush {
    RxTx(2);

    private final int code;

    private Flush(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

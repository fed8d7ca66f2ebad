package ru.torteza.input.model;

/**
 * Биты флагов поля ввода и его значения.
 */
public abstract class InputElementConsts {

    /** Значение не пишется в лог и в сообщения (маскируется) */
    public static final int PRIVATE = 2048;
}

package ru.torteza.srv.api.verify;

/**
 * Направление поля данных проверки.
 */
public enum ArgumentType {
    In, Out, InOut
}

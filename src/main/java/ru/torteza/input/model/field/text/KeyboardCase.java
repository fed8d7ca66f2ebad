package ru.torteza.input.model.field.text;

/**
 * Регистр букв клавиатуры при показе.
 */
public enum KeyboardCase {
    Lower, Upper
}

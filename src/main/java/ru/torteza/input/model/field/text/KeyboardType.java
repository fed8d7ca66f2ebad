package ru.torteza.input.model.field.text;

/**
 * Вид экранной клавиатуры: любая (буквы и символы) или цифровая.
 */
public enum KeyboardType {
    Any, Digital
}

package ru.torteza.hdw.dev.keyboard;

/**
 * Управляющие клавиши внешней клавиатуры
 */
public enum ControlKey {
    Enter, Correction
}

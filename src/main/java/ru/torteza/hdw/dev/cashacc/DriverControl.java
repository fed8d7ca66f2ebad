package ru.torteza.hdw.dev.cashacc;

/**
 * Ручное управление драйвером приемника.
 */
public interface DriverControl {
}

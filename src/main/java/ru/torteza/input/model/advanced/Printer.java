package ru.torteza.input.model.advanced;

/**
 * Принтер терминала, доступный сценарию.
 */
public interface Printer {
}

package ru.torteza.hdw.dev.printer;

/**
 * Принтер, на котором задание печати выполняет свою печать.
 */
public interface PrintModule {
}

package ru.torteza.hdw.dev.cashacc;

/**
 * Настройки купюроприемника, передаваемые драйверу.
 */
public class BvrOptions {
}

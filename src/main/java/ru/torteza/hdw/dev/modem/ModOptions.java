package ru.torteza.hdw.dev.modem;

/**
 * Параметры драйвера модема.
 */
public class ModOptions {
}

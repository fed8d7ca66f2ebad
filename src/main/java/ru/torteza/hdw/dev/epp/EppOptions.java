package ru.torteza.hdw.dev.epp;

/**
 * Параметры драйвера пинпада.
 */
public class EppOptions {
}

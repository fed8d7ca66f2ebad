package ru.torteza.hdw.dev.crd;

/**
 * Параметры драйвера кардридера.
 */
public class CardReaderOptions {
}

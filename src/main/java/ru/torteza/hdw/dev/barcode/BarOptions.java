package ru.torteza.hdw.dev.barcode;

/**
 * Параметры драйвера сканера штрих-кодов.
 */
public class BarOptions {
}

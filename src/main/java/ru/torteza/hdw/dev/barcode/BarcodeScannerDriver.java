package ru.torteza.hdw.dev.barcode;

/**
 * Драйвер сканера штрих-кодов; класс драйвера загружается по имени типа (BarcodeFactory).
 */
public interface BarcodeScannerDriver {
}

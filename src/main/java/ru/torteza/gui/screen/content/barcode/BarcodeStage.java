package ru.torteza.gui.screen.content.barcode;

/**
 * Этап экрана сканера: ждёт, идёт чтение, данные прочитаны.
 */
public enum BarcodeStage {
    Idle, Scan, Finish
}

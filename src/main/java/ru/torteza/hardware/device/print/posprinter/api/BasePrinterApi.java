package ru.torteza.hardware.device.print.posprinter.api;

import java.io.IOException;

/**
 * Базовый класс, на котором основываются собственно реализации API принтера
 */
public abstract class BasePrinterApi implements PrinterApi {

    /**
     * Empty default: printImage is silently ignored unless a subclass overrides it.
     */
    public void printImage(String name, int size) throws IOException {
    }
}

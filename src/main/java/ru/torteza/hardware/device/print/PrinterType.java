/*
 * Values returned by Printer.getType, telling the three printer families apart.
 */
package ru.torteza.hardware.device.print;

public enum PrinterType {
    PosPrinter,
    IppPrinter,
    Kkm
}

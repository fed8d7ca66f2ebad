/*
 * A print job that does its printing on the printer module it is given.
 */
package ru.torteza.hdw.dev.printer.spooler;

import ru.torteza.hdw.dev.printer.PrintModule;

/**
 * Задание печати.
 */
public interface PrinterJob {

    void print(PrintModule printer);
}

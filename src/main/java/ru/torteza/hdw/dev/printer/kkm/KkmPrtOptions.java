package ru.torteza.hdw.dev.printer.kkm;

/**
 * Настройки ККМ: printerMode - работа как обычный принтер, без фискальных функций.
 */
public class KkmPrtOptions {

    private final boolean printerMode;

    public KkmPrtOptions(boolean printerMode) {
        this.printerMode = printerMode;
    }

    public boolean isPrinterMode() {
        return printerMode;
    }
}

/*
 * Bundles the parser used for a screen's barcode input with a flag for keeping the screen's Next
 * button disabled. Both are fixed at construction and only read afterwards.
 */
package ru.torteza.input.model.field.barcode;

import java.io.Serializable;

/**
 * Чтение штрихкода на экране: разбор и блокировка кнопки "Далее" до считывания.
 */
public class BarcodeScanner implements Serializable {

    public static final long serialVersionUID = 0L;

    private final BarcodeParser parser;
    private final boolean disableButtonNext;

    public BarcodeScanner(BarcodeParser parser, boolean disableButtonNext) {
        this.parser = parser;
        this.disableButtonNext = disableButtonNext;
    }

    public BarcodeParser getParser() {
        return parser;
    }

    public boolean isDisableButtonNext() {
        return disableButtonNext;
    }
}

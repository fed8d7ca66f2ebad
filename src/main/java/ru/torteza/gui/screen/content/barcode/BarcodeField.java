package ru.torteza.gui.screen.content.barcode;

/**
 * Что читает экран сканера: имя разборщика штрих-кода (см. BarcodeParserFactory).
 */
public class BarcodeField {

    private String parser;

    public BarcodeField(String parser) {
        this.parser = parser;
    }

    public String getParser() {
        return parser;
    }

    @Override
    public String toString() {
        return "BarcodeField{parser=" + parser + '}';
    }
}

package ru.torteza.gui.screen.content.barcode.parser;

/**
 * Разбор строки штрих-кода.
 */
public interface BarcodeParser {

    /**
     * null, если строку не разобрать.
     */
    public BarcodeData parce(String data);
}

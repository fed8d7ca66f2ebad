package ru.torteza.gui.screen.content.barcode.parser;

import java.util.Map;

import ru.torteza.cash.Sum;

/**
 * Разобранный штрих-код: значения по именам (в порядке штрих-кода) и сумма платежа, если есть.
 */
public class BarcodeData {

    private final Map<String, String> data;
    private final Sum sumTrade;

    public BarcodeData(Map<String, String> data, Sum sumTrade) {
        this.data = data;
        this.sumTrade = sumTrade;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Sum getSumTrade() {
        return sumTrade;
    }

    @Override
    public String toString() {
        return "BarcodeData{data=" + data + ", sum=" + sumTrade + '}';
    }
}

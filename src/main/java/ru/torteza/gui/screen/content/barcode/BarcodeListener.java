package ru.torteza.gui.screen.content.barcode;

import java.util.Map;

import ru.torteza.cash.Sum;

/**
 * Told the result of the barcode screen.
 */
public interface BarcodeListener {

    /**
     * Данные разобранного штрих-кода; sumTrade - сумма из него или null.
     */
    public void onBarcode(BarcodeField field, Sum sumTrade, Map<String, String> data);

    public void onExit();
}

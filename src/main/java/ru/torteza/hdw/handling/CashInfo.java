/*
 * Holds a device's cash description as it is given: currencies as strings, denominations in the
 * sorted set's order, and boxes keyed by an integer. The constructor keeps references to the
 * caller's collections, so later changes to them show here.
 */
package ru.torteza.hdw.handling;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.BoxInfo;

/**
 * Сведения о наличных устройства: валюты, номиналы и кассеты.
 */
public class CashInfo {

    private final Set<String> currencies;
    private final SortedSet<Denomination> denominations;
    private final Map<Integer, BoxInfo> boxes;

    public CashInfo(Set<String> currencies, SortedSet<Denomination> denominations, Map<Integer, BoxInfo> boxes) {
        this.currencies = currencies;
        this.denominations = denominations;
        this.boxes = boxes;
    }
}

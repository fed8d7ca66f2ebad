/*
 * Stores a payout profile's id, name and note count per denomination; the map is kept by
 * reference, so later changes to it show through.
 */
package ru.torteza.hdw.dev.cashacc;

import java.util.Map;

import ru.torteza.hardware.currency.Denomination;

/**
 * Профиль выдачи: идентификатор, название и число купюр каждого номинала.
 */
public class PayoutProfile {

    private final String id;
    private final String name;
    private final Map<Denomination, Integer> denominations;

    public PayoutProfile(String id, String name, Map<Denomination, Integer> denominations) {
        this.id = id;
        this.name = name;
        this.denominations = denominations;
    }
}

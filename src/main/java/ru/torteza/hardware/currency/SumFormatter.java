/*
 * Formats a denomination as the utility's nominal text, a space and the currency code.
 */
package ru.torteza.hardware.currency;

/**
 * Номинал с валютой: "100.00 RUB".
 */
public class SumFormatter {

    public static String asStr(Denomination d) {
        return ru.torteza.hardware.utils.SumFormatter.format(d.getNominal()) + " " + d.getCurrency();
    }
}

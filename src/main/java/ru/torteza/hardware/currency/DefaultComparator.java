/*
 * Compares by currency code text, then by type number, then by nominal, each ascending. A later
 * key is used only when the earlier ones tie.
 */
package ru.torteza.hardware.currency;

import java.util.Comparator;

/**
 * По валюте, затем купюры перед монетами, затем по возрастанию номинала.
 */
public class DefaultComparator implements Comparator<Denomination> {

    @Override
    public int compare(Denomination d1, Denomination d2) {
        // Currency codes compare as strings, so "EUR" sorts before "RUB".
        int res = d1.getCurrency().compareTo(d2.getCurrency());
        if (res == 0) {
            res = Integer.compare(d1.getType(), d2.getType());
        }
        if (res == 0) {
            res = Integer.compare(d1.getNominal(), d2.getNominal());
        }
        return res;
    }
}

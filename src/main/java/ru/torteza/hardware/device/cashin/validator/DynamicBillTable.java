/*
 * Resolves bill codes through a denomination map supplied at runtime, turning each denomination
 * into a cash unit of the currency fixed at construction. setTable must be called before get can
 * return anything but null.
 */
package ru.torteza.hardware.device.cashin.validator;

import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;

public class DynamicBillTable implements BillTable {

    private Map<Integer, Denomination> map;
    private CashFactory cf;

    public DynamicBillTable(String currency) {
        cf = CashFactory.getInstance(currency);
    }

    public void setTable(Map<Integer, Denomination> map) {
        if (map == null) {
            throw new NullPointerException("Map is null");
        }
        this.map = map;
    }

    public CashUnit get(int id) {
        // Before setTable has run, every code resolves to null rather than failing.
        if (map == null) {
            return null;
        }
        Denomination den = map.get(id);
        if (den == null) {
            return null;
        }
        // The denomination value is multiplied by 100 before the lookup, so a value of 50 becomes
        // new Sum(5000).
        return cf.getCashUnitByNominal(new Sum(den.getValue() * 100));
    }
}

/*
 * Supplies BaseCashResource with a fixed BYN setup: seven note units and eight coin units built
 * once in the constructor, the currency code, and a cash-back card made on request.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_BYN extends BaseCashResource {
    private final CashUnit[] cashUnits;
    private final CashUnit[] coinUnits;
    private final String currency;

    public CashResource_BYN() {
        currency = "BYN";
        // Note units take ids 1 to 7 in ascending value order from 5 to 500, and coin ids continue
        // at 8, so ids stay distinct across both arrays.
        cashUnits = new CashUnit[]{
                new CashUnit(1, new Sum(5), 3),
                new CashUnit(2, new Sum(10), 3),
                new CashUnit(3, new Sum(20), 3),
                new CashUnit(4, new Sum(50), 3),
                new CashUnit(5, new Sum(100), 3),
                new CashUnit(6, new Sum(200), 3),
                new CashUnit(7, new Sum(500), 3),
        };
        // Coins run from 0.01 to 2 in ascending order, with 4 as the third argument where notes
        // use 3.
        coinUnits = new CashUnit[]{
                new CashUnit(8, new Sum(0.01), 4),
                new CashUnit(9, new Sum(0.02), 4),
                new CashUnit(10, new Sum(0.05), 4),
                new CashUnit(11, new Sum(0.1), 4),
                new CashUnit(12, new Sum(0.2), 4),
                new CashUnit(13, new Sum(0.5), 4),
                new CashUnit(14, new Sum(1), 4),
                new CashUnit(15, new Sum(2), 4),
        };
    }

    @Override
    public CashUnit[] getCashUnits() {
        // Returns the constructor's array itself, not a copy, so a caller's changes persist for
        // later calls.
        return cashUnits;
    }

    @Override
    public CashBackCard getCashBackCard() {
        // A new card is built on each call, so callers never share one instance.
        return new CashBackCard(1000, new Sum());
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public CashUnit[] getCoinUnits() {
        return coinUnits;
    }
}

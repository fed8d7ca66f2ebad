/*
 * Lists the acceptor units for the NGN code: eight banknote entries and no coins. All three fields
 * are final and are set once in the constructor.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Ресурс подключенных к терминалу денегоприемников
 */
public class CashResource_NGN extends BaseCashResource{

    private final CashUnit[] cashUnits;

    private final CashUnit[] coinUnits;

    private final String currency;

    /**
     * Конструктор для нигерийских найр
     */
    public CashResource_NGN(){
        currency = "NGN";
        cashUnits = new CashUnit[]{
                new CashUnit(1, new Sum(5.0D), 3),
                new CashUnit(2, new Sum(10.0D), 3),
                new CashUnit(3, new Sum(20.0D), 3),
                new CashUnit(4, new Sum(50.0D), 3),
                new CashUnit(5, new Sum(100.0D), 3),
                new CashUnit(6, new Sum(200.0D), 3),
                new CashUnit(7, new Sum(500.0D), 3),
                new CashUnit(8, new Sum(1000.0D), 3)
        };
        // An empty array, not null, so callers can loop over the coins without a null check and
        // simply find no units.
        coinUnits = new CashUnit[]{
        };
    }

    public CashUnit[] getCashUnits(){
        return cashUnits;
    }

    public CashBackCard getCashBackCard(){
        // Each call makes a new card with a zero Sum, because the no-argument Sum constructor
        // leaves its minor-unit count at 0.
        return new CashBackCard(1000, new Sum());
    }

    public String getCurrency(){
        return currency;
    }

    public CashUnit[] getCoinUnits(){
        return coinUnits;
    }
}

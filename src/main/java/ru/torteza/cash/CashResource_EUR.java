package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Статический ресурс для валюты EUR.
 */
public class CashResource_EUR extends BaseCashResource {

    private CashUnit[] cashUnits;
    private CashUnit[] coinUnits;
    private String currency = "EUR";

    public CashResource_EUR() {
        // Bill ids 101 to 107 rather than starting at 1.
        cashUnits = new CashUnit[] { new CashUnit(101, new Sum(5.0),3), /*   5 EUR bill */
                new CashUnit(102, new Sum(10.0),3), /*  10 EUR bill */
                new CashUnit(103, new Sum(20.0),3), /*  20 EUR bill */
                new CashUnit(104, new Sum(50.0),3), /*  50 EUR bill */
                new CashUnit(105, new Sum(100.0),3), /*  100 EUR bill */
                new CashUnit(106, new Sum(200.0),3), /*  200 EUR bill */
                new CashUnit(107, new Sum(500.0),3) /*  500 EUR bill */
                };
      	// Coin ids 108 to 114 follow the bills. The 0.02 and 0.05 coins sit last, out of nominal
      	// order. Lookup scans the whole array, so order does not affect matching.
      	coinUnits = new CashUnit[] {  new CashUnit(108, new Sum(0.1),4), /* 0.10 EUR coin */
                new CashUnit(109, new Sum(0.2),4), /* 0.20 EUR coin */
                new CashUnit(110, new Sum(0.5),4), /* 0.50 EUR coin */
                new CashUnit(111, new Sum(1.0),4), /* 1.00 EUR coin */
                new CashUnit(112, new Sum(2.0),4), /* 2.00 EUR coin */
                new CashUnit(113, new Sum(0.02),4), /* 0.02 EUR coin */
                new CashUnit(114, new Sum(0.05),4) /* 0.05 EUR coin */
                };
    }

    @Override
    public CashUnit[] getCashUnits() {
        return cashUnits;
    }

    @Override
    public CashBackCard getCashBackCard() {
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

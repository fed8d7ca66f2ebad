/*
 * Supplies the CRC tables for CashFactory, which uses them for the codes CRC and CR: six banknotes
 * from 1000 to 50000 and six coins from 5 to 500.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Статический ресурс для валюты CRC.
 */
public class CashResource_CRC extends BaseCashResource {

    private CashUnit[] cashUnits;
    private CashUnit[] coinUnits;
    private String currency = "CRC";

    public CashResource_CRC() {
        cashUnits = new CashUnit[] { new CashUnit(1, new Sum(1000.0),3), /* 1000 defcur bill */
                new CashUnit(2, new Sum(2000.0),3), /* 2000 defcur bill */
                new CashUnit(3, new Sum(5000.0),3), /* 5000 defcur bill */
                new CashUnit(4, new Sum(10000.0),3), /* 10000 defcur bill */
                new CashUnit(5, new Sum(20000.0),3), /* 20000 defcur bill */
                new CashUnit(6, new Sum(50000.0),3) /* 50000 defcur bill */
                }; 
     	// Coin identifiers continue from 7, where the bills stop at 6, so identifiers stay unique
     	// across both arrays; coins pass 4 as the third constructor argument, where bills pass 3.
     	coinUnits = new CashUnit[] { new CashUnit(7, new Sum(5.0),4), /*   5 defcur coin */
                new CashUnit(8, new Sum(10.0),4), /*  10 defcur coin */
                new CashUnit(9, new Sum(25.0),4), /*  25 defcur coin */
                new CashUnit(10, new Sum(50.0),4), /*  50 defcur coin */
                new CashUnit(11, new Sum(100.0),4), /* 100 defcur coin */
                new CashUnit(12, new Sum(500.0),4) /* 500 defcur coin */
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
    
    /**
     * This class does not override getCoinScaleFactor, so the factor that CashFactory's coin
     * lookup applies comes from BaseCashResource.
     */
    @Override
    public CashUnit[] getCoinUnits() {
        return coinUnits;
    }
    
}

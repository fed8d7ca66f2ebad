/*
 * Supplies the MAD tables for CashFactory, which uses them for the codes MAD and MA: four
 * banknotes from 20 to 200 and five coins from 0.5 to 10, with identifiers 1 to 9 running across
 * both arrays.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Статический ресурс для валюты MAD.
 */
public class CashResource_MAD extends BaseCashResource {

    private CashUnit[] cashUnits;
    private CashUnit[] coinUnits;
    private String currency = "MAD";

    public CashResource_MAD() {
        cashUnits = new CashUnit[] {new CashUnit(1, new Sum(20.0),3),
                           new CashUnit(2, new Sum(50.0),3),              /*50 defcur bill*/
			   new CashUnit(3, new Sum(100.0),3),              /*100 defcur bill*/
			   new CashUnit(4, new Sum(200.0),3)              /*200 defcur bill*/
                           };
       // No nominal appears as both a bill and a coin, so CashFactory's bill and coin lookups can
       // never resolve the same value to units in both tables.
       coinUnits = new CashUnit[] {new CashUnit(5, new Sum(0.5),4), /*   0.5 defcur coin*/
				   new CashUnit(6, new Sum(1.0),4), /*  1 defcur coin*/
                new CashUnit(7, new Sum(2.0),4), /*  2 defcur coin*/
                new CashUnit(8, new Sum(5.0),4), /*  5 defcur coin*/
                new CashUnit(9, new Sum(10.0),4) /*  10 defcur coin*/
                };
    }

    @Override
    public CashUnit[] getCashUnits() {
        return cashUnits;
    }

    @Override
    public CashBackCard getCashBackCard() {
     	// A new descriptor is built on each call.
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

/*
 * Supplies the AED tables: eight banknotes from 5 to 1000 with identifiers 1 to 8, no coins, and a
 * cash-back card descriptor. CashFactory builds it for the codes AED and AE and forwards every
 * call here.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Dynamic resource for partner currency
 **/
public class CashResource_AED extends BaseCashResource {

    private CashUnit[] cashUnits;
    private CashUnit[] coinUnits;
    private String currency = "AED";
    
    public CashResource_AED() {
        
        cashUnits = new CashUnit[] { 
        			new CashUnit(1, new Sum(5.0),3),           				/*  5.0 AED bill */
        			new CashUnit(2, new Sum(10.0),3),          				/* 10.0 AED bill */
        			new CashUnit(3, new Sum(20.0),3),          				/* 20.0 AED bill */
        			new CashUnit(4, new Sum(50.0),3),          				/* 50.0 AED bill */
        			new CashUnit(5, new Sum(100.0),3),                      /*100.0 AED bill */
                    new CashUnit(6, new Sum(200.0),3),                      /*200.0 AED bill */
                    new CashUnit(7, new Sum(500.0),3),                      /*500.0 AED bill */
                    new CashUnit(8, new Sum(1000.0),3)                      /*1000.0 AED bill */
                    };
 	// The coin table is empty rather than null, so CashFactory's coin lookup loops zero times and
 	// returns null.
 	coinUnits = new CashUnit[] {};
    }

    @Override
    public CashUnit[] getCashUnits() {
        return cashUnits;
    }
    
    @Override
    public CashBackCard getCashBackCard(){
        // A new CashBackCard is built on each call, while the unit tables are the same array
        // instances every time.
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

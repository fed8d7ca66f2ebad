/*
 * Supplies the AZN tables for CashFactory, which uses them for the codes AZN and AZ: six banknotes
 * from 1 to 100 with identifiers 1 to 6, and no coins.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Dynamic resource for partner currency
 **/
public class CashResource_AZN extends BaseCashResource {

    private CashUnit[] cashUnits;
    private CashUnit[] coinUnits;
    private String currency = "AZN";
    
    public CashResource_AZN() {
        
        cashUnits = new CashUnit[] { 
        			new CashUnit(1, new Sum(1.0),3),           	/* 1.0 AZN bill */
        			new CashUnit(2, new Sum(5.0),3),          	/* 5.0 AZN bill */
        			new CashUnit(3, new Sum(10.0),3),           /*10.0 AZN bill */
        			new CashUnit(4, new Sum(20.0),3),           /*20.0 AZN bill */
        			new CashUnit(5, new Sum(50.0),3),           /*50.0 AZN bill */
                    new CashUnit(6, new Sum(100.0),3),          /*100.0 AZN bill */
                    };
 	// Empty, not null, so coin lookups through CashFactory simply find nothing.
 	coinUnits = new CashUnit[] {
 	};
    }

    @Override
    public CashUnit[] getCashUnits() {
        return cashUnits;
    }
    
    @Override
    public CashBackCard getCashBackCard(){
        // Built fresh on each call; the bill table, by contrast, is one shared array returned to
        // every caller.
        return new CashBackCard(100, new Sum());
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

/*
 * Supplies the BGN banknote table for CashFactory: six notes from 1 to 50 with identifiers 1 to 6.
 * It reports no coins.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Статический ресурс для валюты BGN.
 */
public class CashResource_BGN extends BaseCashResource {

    private CashUnit[] cashUnits;
    private CashUnit[] coinUnits;
    private String currency = "BGN";
    
    public CashResource_BGN() {
    	cashUnits =  new CashUnit[]{
                new CashUnit(1, new Sum(1.0),3),            /*1.0 BGN bill */
                new CashUnit(2, new Sum(2.0),3),            /*2.0 BGN bill */
                new CashUnit(3, new Sum(5.0),3),            /*5.0 BGN bill */
                new CashUnit(4, new Sum(10.0),3),           /*10.0 BGN bill */
                new CashUnit(5, new Sum(20.0),3),           /*20.0 BGN bill */
                new CashUnit(6, new Sum(50.0),3)            /*50.0 BGN bill */
        };
        coinUnits = new CashUnit[] {
        };
        
        
    }

    @Override
    public CashUnit[] getCashUnits() {
        return cashUnits;
    }

    @Override
    public CashBackCard getCashBackCard(){
        // Each call builds a new CashBackCard with the same arguments.
        return new CashBackCard(1000, new Sum());
    }
    
    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public CashUnit[] getCoinUnits() {
        // Returns null, so CashFactory.getCoinUnitByNominal skips its scan and answers null for
        // any nominal; any direct caller of getCoinUnits must handle null.
        return null;
    }
    
    
}

/*
 * Supplies the CNY banknote table for CashFactory: seven notes from 1 to 100 with identifiers 3001
 * to 3007, unlike the small identifiers in the other tables here. There is no coin table at all.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_CNY extends BaseCashResource {

    private CashUnit[] units;
    private String currency = "CNY";
    
    public CashResource_CNY() {
    	units = new CashUnit[]{
                new CashUnit(3001, new Sum(1.0),3),            /*1.0 CNY bill */
                new CashUnit(3002, new Sum(2.0),3),            /*2.0 CNY bill */
                new CashUnit(3003, new Sum(5.0),3),            /*5.0 CNY bill */
                new CashUnit(3004, new Sum(10.0),3),           /*10.0 CNY bill */
                new CashUnit(3005, new Sum(20.0),3),           /*20.0 CNY bill */
                new CashUnit(3006, new Sum(50.0),3),            /*50.0 CNY bill */
                new CashUnit(3007, new Sum(100.0),3)            /*100.0 CNY bill */
        };
    }

    @Override
    public CashUnit[] getCashUnits() {
        return units;
    }

    @Override
    public CashBackCard getCashBackCard(){
        // The cash-back descriptor is built anew on each call.
        return new CashBackCard(3000, new Sum());
    }
    
    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public CashUnit[] getCoinUnits() {
        // Null means there are no coins; CashFactory's coin lookup checks for it and returns null.
        return null;
    }
    
    
}

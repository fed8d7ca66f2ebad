/*
 * Supplies the KGS tables for CashFactory, which uses them for the codes KGS and KG: ten banknotes
 * from 1 to 5000 and four coins of 1, 3, 5 and 10.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_KGS extends BaseCashResource {
    
    private CashUnit[] cashUnits;  
    private CashUnit[] coinUnits;
    private String curency = "KGS";
    
    public CashResource_KGS() {
        cashUnits = new CashUnit[] {
		new CashUnit(1, new Sum(1.0), 3),     /*1.0 kgs bill*/
		new CashUnit(2, new Sum(5.0), 3),     /*5.0 kgs bill*/
		new CashUnit(3, new Sum(10.0),3),     /*10.0 kgs bill*/
		new CashUnit(4, new Sum(20.0),3),     /*20.0 kgs bill*/
		new CashUnit(5, new Sum(50.0),3),     /*50.0 kgs bill*/
		new CashUnit(6, new Sum(100.0),3),    /*100.0 kgs bill*/
		new CashUnit(7, new Sum(200.0),3),    /*200.0 kgs bill*/
		new CashUnit(8, new Sum(500.0),3),    /*500.0 kgs bill*/
		new CashUnit(9, new Sum(1000.0),3),   /*1000.0 kgs bill*/
		new CashUnit(10, new Sum(5000.0),3),  /*5000.0 kgs bill*/
                };
        // Coins 1, 5 and 10 share nominals with bills, which causes no clash because CashFactory
        // searches bills and coins in separate methods; identifiers 11 to 14 keep the coins
        // distinct from the bills.
        coinUnits = new CashUnit[] {
        	new CashUnit(11, new Sum(1.0),4),     /*1 kgs coin*/
		new CashUnit(12, new Sum(3.0),4),     /*3 kgs coin*/
		new CashUnit(13, new Sum(5.0),4),     /*5 kgs coin*/
		new CashUnit(14, new Sum(10.0),4)     /*10 kgs coin*/
        	};
    }
    
    @Override
    public CashUnit[] getCashUnits() {
        return cashUnits;
    }

    @Override
    public CashBackCard getCashBackCard() {
        return new CashBackCard(1000,new Sum());
    }    

    @Override
    public String getCurrency() {
        // The currency string is kept in the field curency, so renaming that field only requires
        // changing this getter.
        return curency;
    }
    
    @Override
    public CashUnit[] getCoinUnits() {
        return coinUnits;
    }
}

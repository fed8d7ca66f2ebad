/*
 * Supplies the KZT tables for CashFactory, which uses them for the codes KZT and KZ: six banknotes
 * from 200 to 10000 and seven coins from 1 to 100. It also overrides the coin scale factor,
 * setting it to 100.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Статический ресурс для валюты KZT.
 */
public class CashResource_KZT extends BaseCashResource {

    private CashUnit[] cashUnits;
    private CashUnit[] coinUnits;
    private String currency = "KZT";
    
    public CashResource_KZT() {
    	cashUnits =  new CashUnit[]{
                new CashUnit(1, new Sum(200.0),3),           /*200.0 KZT bill */
                new CashUnit(2, new Sum(500.0),3),           /*500.0 KZT bill */
                new CashUnit(3, new Sum(1000.0),3),          /*1000.0 KZT bill */
                new CashUnit(4, new Sum(2000.0),3),          /*2000.0 KZT bill */
                new CashUnit(5, new Sum(5000.0),3),          /*5000.0 KZT bill */
                new CashUnit(6, new Sum(10000.0),3)          /*10000.0 KZT bill */
        };
        // Every coin nominal is below the smallest bill, so no nominal appears in both tables.
        coinUnits = new CashUnit[] {
                new CashUnit(7, new Sum(1.0),4),           /*   1.0 KZT coin */ /*scale factor = 100*/
                new CashUnit(8, new Sum(2.0),4),           /*   2.0 KZT coin */
                new CashUnit(9, new Sum(5.0),4),           /*   5.0 KZT coin */
                new CashUnit(10, new Sum(10.0),4),         /*  10.0 KZT coin */
                new CashUnit(11, new Sum(20.0),4),         /*  20.0 KZT coin */
                new CashUnit(12, new Sum(50.0),4),         /*  50.0 KZT coin */
                new CashUnit(13, new Sum(100.0),4)        /* 100.0 KZT coin */
        };
    }

    @Override
    public CashUnit[] getCashUnits() {
        return cashUnits;
    }

    @Override
    public CashBackCard getCashBackCard(){
        return new CashBackCard(2000, new Sum());
    }
    
    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public CashUnit[] getCoinUnits() {
        return coinUnits;
    }

    @Override
    public int getCoinScaleFactor() {
        // CashFactory.getCoinUnitByNominal multiplies an incoming coin nominal by this value
        // before comparing, so a value of 0.2 becomes 20 and resolves to the 20.0 coin with
        // identifier 11.
        return 100;
    }
    
    
}

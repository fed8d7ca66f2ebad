/*
 * Supplies the COP tables for CashFactory: six banknotes from 1000 to 50000 with identifiers 1 to
 * 6, and an empty coin table.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Статический ресурс для валюты COP.
 */
public class CashResource_COP extends BaseCashResource {

    private CashUnit[] cashUnits;
    private CashUnit[] coinUnits;
    private String currency = "COP";

    public CashResource_COP() {
        cashUnits = new CashUnit[] { 
                new CashUnit(1, new Sum(1000.0),3),/*  1000 COP bill */
                new CashUnit(2, new Sum(2000.0),3),/*  2000 COP bill */
                new CashUnit(3, new Sum(5000.0),3),/*  5000 COP bill */
                new CashUnit(4, new Sum(10000.0),3),/* 10000 COP bill */
                new CashUnit(5, new Sum(20000.0),3),/* 20000 COP bill */
                new CashUnit(6, new Sum(50000.0),3)/* 50000 COP bill */
                }; 
        // Empty, so getCoinUnits returns a non-null array and coin lookups end without a match
        // rather than at a null check.
        coinUnits = new CashUnit[] {};
    }
    
    @Override
    public CashUnit[] getCashUnits() {
        return cashUnits;
    }

    @Override
    public CashBackCard getCashBackCard() {
       // Returns a new descriptor each time, unlike the unit getters, which hand out the same
       // arrays, so any change a caller makes to those arrays persists.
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

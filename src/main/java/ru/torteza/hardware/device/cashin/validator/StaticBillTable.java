/*
 * Resolves bill codes through a fixed table that the constructor loads for one currency; later
 * table updates are ignored.
 */
package ru.torteza.hardware.device.cashin.validator;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;

public class StaticBillTable implements BillTable {

    private Map<Integer, CashUnit> billTable;

    public StaticBillTable(String currency) {
        try {
            // The currency string picks the class by name suffix, so "RUB" loads
            // BillTableResource_RUB through its no-argument constructor. A missing class, a failed
            // constructor or a failed cast all end as IllegalArgumentException.
            BillTableResource resource = (BillTableResource) Class.forName("ru.torteza.hardware.device.cashin.validator.ccnet.BillTableResource_" + currency).newInstance();
            billTable = resource.getBillTable();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Driver " + getClass().getName() + " not support currency " + currency);
        }
    }

    /**
     * The table comes only from the resource class, so a map passed here has no effect.
     */
    public void setTable(Map<Integer, Denomination> map) {
    }

    public CashUnit get(int id) {
        return billTable.get(id);
    }
}

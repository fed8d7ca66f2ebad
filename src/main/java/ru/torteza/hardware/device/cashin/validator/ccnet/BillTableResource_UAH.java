/*
 * Maps the device's bill-type slot indexes to cash units of the "UAH" currency. The table is built
 * once in the constructor, one entry per slot from 0 to 8, and getBillTable then returns it.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_UAH implements BillTableResource {
    /**
     * getBillTable returns this map itself, so a caller that changes it changes the table for
     * every later caller.
     */
    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_UAH() {
        CashFactory cf = CashFactory.getInstance("UAH");
        // The key is the slot index and nominals rise with it, so slot 3 resolves to the unit
        // looked up for nominal 10.0.
        table.put(0, cf.getCashUnitByNominal(new Sum(1.0)));
        table.put(1, cf.getCashUnitByNominal(new Sum(2.0)));
        table.put(2, cf.getCashUnitByNominal(new Sum(5.0)));
        table.put(3, cf.getCashUnitByNominal(new Sum(10.0)));
        table.put(4, cf.getCashUnitByNominal(new Sum(20.0)));
        table.put(5, cf.getCashUnitByNominal(new Sum(50.0)));
        table.put(6, cf.getCashUnitByNominal(new Sum(100.0)));
        table.put(7, cf.getCashUnitByNominal(new Sum(200.0)));
        table.put(8, cf.getCashUnitByNominal(new Sum(500.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}

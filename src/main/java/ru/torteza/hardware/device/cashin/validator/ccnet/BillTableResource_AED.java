/*
 * Builds the AED code table in its public no-argument constructor, which StaticBillTable calls by
 * reflection for the currency "AED". getBillTable returns that same HashMap, not a copy, so every
 * caller shares one instance.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_AED implements BillTableResource {

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_AED() {
        CashFactory cf = CashFactory.getInstance("AED");
        // Codes 0 to 7 map in order to notes of 5, 10, 20, 50, 100, 200, 500 and 1000; any other
        // code has no entry and resolves to null.
        table.put(0, cf.getCashUnitByNominal(new Sum(5.00)));
        table.put(1, cf.getCashUnitByNominal(new Sum(10.00)));
        table.put(2, cf.getCashUnitByNominal(new Sum(20.00)));
        table.put(3, cf.getCashUnitByNominal(new Sum(50.00)));
        table.put(4, cf.getCashUnitByNominal(new Sum(100.00)));
        table.put(5, cf.getCashUnitByNominal(new Sum(200.00)));
        table.put(6, cf.getCashUnitByNominal(new Sum(500.00)));
        table.put(7, cf.getCashUnitByNominal(new Sum(1000.00)));
    }

    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }

}

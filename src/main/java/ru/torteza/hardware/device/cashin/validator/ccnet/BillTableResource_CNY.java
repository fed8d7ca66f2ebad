/*
 * Builds the CNY code table in the public no-argument constructor that StaticBillTable reaches by
 * class name. getBillTable returns the same live map on each call.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_CNY implements BillTableResource{

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_CNY() {
        CashFactory cf = CashFactory.getInstance("CNY");
        // Codes 0 to 6 map without gaps to notes of 1, 2, 5, 10, 20, 50 and 100; any code above 6
        // resolves to null.
        table.put(0, cf.getCashUnitByNominal(new Sum(1.00)));
        table.put(1, cf.getCashUnitByNominal(new Sum(2.00)));
        table.put(2, cf.getCashUnitByNominal(new Sum(5.00)));
        table.put(3, cf.getCashUnitByNominal(new Sum(10.00)));
        table.put(4, cf.getCashUnitByNominal(new Sum(20.00)));
        table.put(5, cf.getCashUnitByNominal(new Sum(50.00)));
        table.put(6, cf.getCashUnitByNominal(new Sum(100.00)));
    }

    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }

}

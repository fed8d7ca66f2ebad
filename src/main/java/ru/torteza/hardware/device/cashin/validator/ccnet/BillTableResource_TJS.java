/*
 * Builds the TJS code table in the public no-argument constructor that StaticBillTable calls by
 * reflection. getBillTable returns the single shared map.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_TJS implements BillTableResource {

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_TJS() {
        CashFactory cf = CashFactory.getInstance("TJS");
        // Codes 0 to 8 run without gaps over notes of 1, 3, 5, 10, 20, 50, 100, 200 and 500, so
        // code 1 is the 3 note and code 2 is the 5 note.
        table.put(0, cf.getCashUnitByNominal(new Sum(1.00)));
        table.put(1, cf.getCashUnitByNominal(new Sum(3.00)));
        table.put(2, cf.getCashUnitByNominal(new Sum(5.00)));
        table.put(3, cf.getCashUnitByNominal(new Sum(10.00)));
        table.put(4, cf.getCashUnitByNominal(new Sum(20.00)));
        table.put(5, cf.getCashUnitByNominal(new Sum(50.00)));
        table.put(6, cf.getCashUnitByNominal(new Sum(100.00)));
        table.put(7, cf.getCashUnitByNominal(new Sum(200.00)));
        table.put(8, cf.getCashUnitByNominal(new Sum(500.00)));
    }

    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}

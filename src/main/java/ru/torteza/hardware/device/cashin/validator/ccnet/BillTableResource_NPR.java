/*
 * Builds the NPR code table in the no-argument constructor that StaticBillTable uses when it loads
 * the class by name. getBillTable returns the shared map.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_NPR implements BillTableResource {

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_NPR() {
        CashFactory cf = CashFactory.getInstance("NPR");
        // Codes 0 to 5 are notes of 10, 20, 50, 100, 500 and 1000; there is no 200 entry, so code
        // 4 means 500.
        table.put(0, cf.getCashUnitByNominal(new Sum(10.00)));
        table.put(1, cf.getCashUnitByNominal(new Sum(20.00)));
        table.put(2, cf.getCashUnitByNominal(new Sum(50.00)));
        table.put(3, cf.getCashUnitByNominal(new Sum(100.00)));
        table.put(4, cf.getCashUnitByNominal(new Sum(500.00)));
        table.put(5, cf.getCashUnitByNominal(new Sum(1000.00)));
    }

    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}

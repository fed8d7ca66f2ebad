/*
 * Builds the TMT code table in the no-argument constructor needed for StaticBillTable's creation
 * by class name. getBillTable returns the same map on every call.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_TMT implements BillTableResource {

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_TMT() {
        CashFactory cf = CashFactory.getInstance("TMT");
        // Code 1 has no entry, so it resolves to null, while codes 0 and 2 to 6 are notes of 1, 5,
        // 10, 20, 50 and 100.
        table.put(0, cf.getCashUnitByNominal(new Sum(1.00)));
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

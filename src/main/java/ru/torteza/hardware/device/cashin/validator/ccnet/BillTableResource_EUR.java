/*
 * Builds the EUR code table in a public no-argument constructor, so StaticBillTable can create it
 * by name for "EUR". getBillTable returns the single shared map.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_EUR implements BillTableResource {

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_EUR() {
        CashFactory cf = CashFactory.getInstance("EUR");
        // Numbering begins at 2, so codes 0 and 1 resolve to null; codes 2 to 8 are notes of 5,
        // 10, 20, 50, 100, 200 and 500.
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

/*
 * Builds the MXP code table in a public no-argument constructor, as the reflective creation in
 * StaticBillTable requires. getBillTable returns that same map each time.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_MXP implements BillTableResource {

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_MXP() {
        CashFactory cf = CashFactory.getInstance("MXP");
        // Code 0 resolves to null; codes 1 to 6 are notes of 20, 50, 100, 200, 500 and 1000.
        table.put(1, cf.getCashUnitByNominal(new Sum(20.00)));
        table.put(2, cf.getCashUnitByNominal(new Sum(50.00)));
        table.put(3, cf.getCashUnitByNominal(new Sum(100.00)));
        table.put(4, cf.getCashUnitByNominal(new Sum(200.00)));
        table.put(5, cf.getCashUnitByNominal(new Sum(500.00)));
        table.put(6, cf.getCashUnitByNominal(new Sum(1000.00)));
    }

    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}

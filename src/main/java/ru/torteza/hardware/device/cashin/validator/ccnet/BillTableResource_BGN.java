/*
 * Builds the BGN code table once in the public no-argument constructor used by StaticBillTable's
 * reflective lookup. getBillTable hands out the same map each time.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_BGN implements BillTableResource {

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_BGN() {
        CashFactory cf = CashFactory.getInstance("BGN");
        // Numbering starts at 1, so code 0 resolves to null; codes 1 to 5 are notes of 2, 5, 10,
        // 20 and 50.
        table.put(1, cf.getCashUnitByNominal(new Sum(2.00)));
        table.put(2, cf.getCashUnitByNominal(new Sum(5.00)));
        table.put(3, cf.getCashUnitByNominal(new Sum(10.00)));
        table.put(4, cf.getCashUnitByNominal(new Sum(20.00)));
        table.put(5, cf.getCashUnitByNominal(new Sum(50.00)));
    }

    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}

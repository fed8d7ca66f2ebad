/*
 * Builds the code table for the "EUR2" currency key in the no-argument constructor that
 * StaticBillTable calls by reflection. getBillTable returns the same map on every call.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_EUR2 implements BillTableResource {

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_EUR2() {
        // Codes and nominals match the EUR table, codes 2 to 8 for 5 to 500. The units come from
        // the CashFactory instance for "EUR2", not "EUR".
        CashFactory cf = CashFactory.getInstance("EUR2");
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

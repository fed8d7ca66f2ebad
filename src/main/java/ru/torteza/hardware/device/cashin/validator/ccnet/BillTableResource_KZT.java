/*
 * Builds the KZT code table in the public no-argument constructor that StaticBillTable
 * instantiates by class name. getBillTable returns the one shared map.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

/**
 * Драйвер поддерживает работу с купюрами
 */
public class BillTableResource_KZT implements BillTableResource {

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_KZT() {
        CashFactory cf = CashFactory.getInstance("KZT");
        // Code 0 has no entry; codes 1 to 6 are notes of 200, 500, 1000, 2000, 5000 and 10000, so
        // code 1 is the smallest note, 200.
        table.put(1, cf.getCashUnitByNominal(new Sum(200.00)));
        table.put(2, cf.getCashUnitByNominal(new Sum(500.00)));
        table.put(3, cf.getCashUnitByNominal(new Sum(1000.00)));
        table.put(4, cf.getCashUnitByNominal(new Sum(2000.00)));
        table.put(5, cf.getCashUnitByNominal(new Sum(5000.00)));
        table.put(6, cf.getCashUnitByNominal(new Sum(10000.00)));
    }

    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}

/*
 * Builds the TRY code table in the public no-argument constructor that StaticBillTable calls by
 * reflection for "TRY". getBillTable returns the shared map.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_TRY implements BillTableResource {

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_TRY() {
        CashFactory cf = CashFactory.getInstance("TRY");
        // Code 0 is a coin of 1, taken from getCoinUnitByNominal; code 1 has no entry, and codes 2
        // to 7 are notes of 5 to 200 from getCashUnitByNominal.
        table.put(0, cf.getCoinUnitByNominal(new Sum(1.00)));
        table.put(2, cf.getCashUnitByNominal(new Sum(5.00)));
        table.put(3, cf.getCashUnitByNominal(new Sum(10.00)));
        table.put(4, cf.getCashUnitByNominal(new Sum(20.00)));
        table.put(5, cf.getCashUnitByNominal(new Sum(50.00)));
        table.put(6, cf.getCashUnitByNominal(new Sum(100.00)));
        table.put(7, cf.getCashUnitByNominal(new Sum(200.00)));
    }

    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }
}

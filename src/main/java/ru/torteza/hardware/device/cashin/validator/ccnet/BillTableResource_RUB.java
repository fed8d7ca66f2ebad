/*
 * Builds the RUB code table, the only one shown that mixes banknotes and coins, in the no-argument
 * constructor that StaticBillTable reaches by class name. getBillTable returns that same shared
 * map.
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
public class BillTableResource_RUB implements BillTableResource {

    private Map<Integer, CashUnit> table = new HashMap<Integer, CashUnit>();

    public BillTableResource_RUB() {
        CashFactory cf = CashFactory.getInstance("RUB");

        // Codes 0 and 1 have no entry; codes 2 to 7 are notes of 10, 50, 100, 500, 1000 and 5000.
        table.put(2, cf.getCashUnitByNominal(new Sum(10.00)));
        table.put(3, cf.getCashUnitByNominal(new Sum(50.00)));
        table.put(4, cf.getCashUnitByNominal(new Sum(100.00)));
        table.put(5, cf.getCashUnitByNominal(new Sum(500.00)));
        table.put(6, cf.getCashUnitByNominal(new Sum(1000.00)));
        table.put(7, cf.getCashUnitByNominal(new Sum(5000.00)));

        // Codes 8 to 11 come from getCoinUnitByNominal rather than getCashUnitByNominal, so
        // nominal 10 gives a note for code 2 but a coin for code 11. Codes 8, 9 and 10 are coins
        // of 1, 2 and 5.
        table.put(8, cf.getCoinUnitByNominal(new Sum(1.00)));
        table.put(9, cf.getCoinUnitByNominal(new Sum(2.00)));
        table.put(10, cf.getCoinUnitByNominal(new Sum(5.00)));
        table.put(11, cf.getCoinUnitByNominal(new Sum(10.00)));
    }

    public Map<Integer, CashUnit> getBillTable() {
        return table;
    }

    // КУПЮРА:  ВИД: 
    // 10 рублей - бума‑ жка
    // 50 рублей - бумажка
    // 100 рублей ‑ бумажка
    // 500 рублей - бумажка
    // 1000 рублей - бумажка
    // 5000 рублей - бумаж‑ ка
}

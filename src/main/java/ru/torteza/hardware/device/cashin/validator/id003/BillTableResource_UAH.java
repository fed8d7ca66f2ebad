/*
 * Maps nine consecutive integer keys, 97 to 105, to UAH cash units of nominal 1, 2, 5, 10, 20, 50,
 * 100, 200 and 500, fetched from the UAH CashFactory when constructed.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_UAH implements BillTableResource {
	/**
	 * Package-private, so same-package code can read or replace the map without going through
	 * getBillTable.
	 */
	Map<Integer, CashUnit> table;

	public BillTableResource_UAH() {
		table = new HashMap<Integer, CashUnit>();

		CashFactory cf = CashFactory.getInstance("UAH");

		/* 0x61*/ table.put(97, cf.getCashUnitByNominal(new Sum(1D)));
		/* 0x62*/ table.put(98, cf.getCashUnitByNominal(new Sum(2D)));
		/* 0x63*/ table.put(99, cf.getCashUnitByNominal(new Sum(5D)));
		/* 0x64*/ table.put(100, cf.getCashUnitByNominal(new Sum(10D)));
		/* 0x65*/ table.put(101, cf.getCashUnitByNominal(new Sum(20D)));
		/* 0x66*/ table.put(102, cf.getCashUnitByNominal(new Sum(50D)));
		/* 0x67*/ table.put(103, cf.getCashUnitByNominal(new Sum(100D)));
		/* 0x68*/ table.put(104, cf.getCashUnitByNominal(new Sum(200D)));
		/* 0x69*/ table.put(105, cf.getCashUnitByNominal(new Sum(500D)));
	}

	@Override
	public Map<Integer, CashUnit> getBillTable() {
		// The stored map itself is returned, so a change made through it is seen by every caller.
		return table;
	}

}

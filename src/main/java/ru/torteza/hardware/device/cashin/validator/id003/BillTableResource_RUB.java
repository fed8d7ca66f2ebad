/*
 * Maps integer keys 99 to 104 to RUB cash units of nominal 10, 50, 100, 500, 1000 and 5000,
 * fetched from the RUB CashFactory in the constructor.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_RUB implements BillTableResource {
	private Map<Integer, CashUnit> table;

	public BillTableResource_RUB() {
		table = new HashMap<Integer, CashUnit>();
		CashFactory cf = CashFactory.getInstance("RUB");

		// Keys rise one step per nominal even where the nominal jumps, for example 101 holds 100
		// and 102 holds 500.
		table.put(99, cf.getCashUnitByNominal(new Sum(10D)));
		table.put(100, cf.getCashUnitByNominal(new Sum(50D)));
		table.put(101, cf.getCashUnitByNominal(new Sum(100D)));
		table.put(102, cf.getCashUnitByNominal(new Sum(500D)));
		table.put(103, cf.getCashUnitByNominal(new Sum(1000D)));
		table.put(104, cf.getCashUnitByNominal(new Sum(5000D)));
	}

	@Override
	public Map<Integer, CashUnit> getBillTable() {
		// Returns the stored map, so callers share it.
		return table;
	}
}

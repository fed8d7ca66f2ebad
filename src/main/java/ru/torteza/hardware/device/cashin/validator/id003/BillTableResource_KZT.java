/*
 * Maps integer keys 98 to 103 to KZT cash units of nominal 200, 500, 1000, 2000, 5000 and 10000,
 * fetched once from the KZT CashFactory.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_KZT implements BillTableResource {
	private Map<Integer, CashUnit> table;

	public BillTableResource_KZT() {
		table = new HashMap<Integer, CashUnit>();

		CashFactory cf = CashFactory.getInstance("KZT");

		// Each key is one step above the last as the nominal rises; keys outside 98 to 103 give
		// null from get.
		table.put(98, cf.getCashUnitByNominal(new Sum(200D)));
		table.put(99, cf.getCashUnitByNominal(new Sum(500D)));
		table.put(100, cf.getCashUnitByNominal(new Sum(1000D)));
		table.put(101, cf.getCashUnitByNominal(new Sum(2000D)));
		table.put(102, cf.getCashUnitByNominal(new Sum(5000D)));
		table.put(103, cf.getCashUnitByNominal(new Sum(10000D)));
	}

	@Override
	public Map<Integer, CashUnit> getBillTable() {
		// Returns the stored map itself, so callers share and can alter it.
		return table;
	}

}

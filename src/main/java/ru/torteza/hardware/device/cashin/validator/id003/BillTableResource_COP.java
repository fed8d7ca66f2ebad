/*
 * Maps integer keys 97 to 102 to COP cash units of nominal 1000, 2000, 5000, 10000, 20000 and
 * 50000, built once in the constructor from the COP CashFactory.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_COP implements BillTableResource {
	private Map<Integer, CashUnit> table;

	public BillTableResource_COP() {
		table = new HashMap<Integer, CashUnit>();
		CashFactory cf = CashFactory.getInstance("COP");
		// The keys go up one step at a time with the nominal; a key that is not in the map gives
		// null from get.
		table.put(97, cf.getCashUnitByNominal(new Sum(1000D)));
		table.put(98, cf.getCashUnitByNominal(new Sum(2000D)));
		table.put(99, cf.getCashUnitByNominal(new Sum(5000D)));
		table.put(100, cf.getCashUnitByNominal(new Sum(10000D)));		
		table.put(101, cf.getCashUnitByNominal(new Sum(20000D)));
		table.put(102, cf.getCashUnitByNominal(new Sum(50000D)));
	}

	@Override
	public Map<Integer, CashUnit> getBillTable() {
		// The map itself is returned, so a change made through it shows up for every later caller.
		return table;
	}

}

/*
 * Maps integer keys 99 to 104 to MXP cash units of nominal 20, 50, 100, 200, 500 and 1000, fetched
 * once from the MXP CashFactory.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_MXP implements BillTableResource {
	private Map<Integer, CashUnit> table;

	public BillTableResource_MXP() {
		table = new HashMap<Integer, CashUnit>();
		CashFactory cf = CashFactory.getInstance("MXP");

		// The table begins at key 99, so keys 97 and 98 give null from get here.
		table.put(99, cf.getCashUnitByNominal(new Sum(20D)));
		table.put(100, cf.getCashUnitByNominal(new Sum(50D)));
		table.put(101, cf.getCashUnitByNominal(new Sum(100D)));
		table.put(102, cf.getCashUnitByNominal(new Sum(200D)));
		table.put(103, cf.getCashUnitByNominal(new Sum(500D)));
		table.put(104, cf.getCashUnitByNominal(new Sum(1000D)));
	}

	@Override
	public Map<Integer, CashUnit> getBillTable() {
		// The same map is handed out on each call, so a change made by one caller is seen by all.
		return table;
	}

}

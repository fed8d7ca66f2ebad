/*
 * Maps integer keys 98 to 104 to EUR cash units of nominal 5, 10, 20, 50, 100, 200 and 500, built
 * once from the EUR CashFactory.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_EUR implements BillTableResource {
	private Map<Integer, CashUnit> table;

	public BillTableResource_EUR() {
		table = new HashMap<Integer, CashUnit>();
		CashFactory cf = CashFactory.getInstance("EUR");
		// The table starts at key 98, so 97 and any key above 104 give null from get.
		table.put(98, cf.getCashUnitByNominal(new Sum(5D)));
		table.put(99, cf.getCashUnitByNominal(new Sum(10D)));
		table.put(100, cf.getCashUnitByNominal(new Sum(20D)));
		table.put(101, cf.getCashUnitByNominal(new Sum(50D)));
		table.put(102, cf.getCashUnitByNominal(new Sum(100D)));
		table.put(103, cf.getCashUnitByNominal(new Sum(200D)));
		table.put(104, cf.getCashUnitByNominal(new Sum(500D)));
	}

	@Override
	public Map<Integer, CashUnit> getBillTable() {
		// The same map is returned on every call, so changes made through it affect all callers.
		return table;
	}

}

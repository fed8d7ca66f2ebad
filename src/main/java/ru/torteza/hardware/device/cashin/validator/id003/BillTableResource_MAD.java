/*
 * Maps integer keys 98 to 101 to MAD cash units of nominal 20, 50, 100 and 200, fetched from the
 * MAD CashFactory when the object is built.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_MAD implements BillTableResource {
	private Map<Integer, CashUnit> table;

	public BillTableResource_MAD() {
		table = new HashMap<Integer, CashUnit>();
		CashFactory cf = CashFactory.getInstance("MAD");
		
		// Only four keys are filled, so any other key, such as 97 or 102, gives null from get.
		table.put(98, cf.getCashUnitByNominal(new Sum(20D)));
		table.put(99, cf.getCashUnitByNominal(new Sum(50D)));
		table.put(100, cf.getCashUnitByNominal(new Sum(100D)));
		table.put(101, cf.getCashUnitByNominal(new Sum(200D)));
	}

	@Override
	public Map<Integer, CashUnit> getBillTable() {
		// Callers get the stored map itself, not a copy.
		return table;
	}

}

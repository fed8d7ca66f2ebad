/*
 * Maps integer keys to CRC cash units fetched from the CRC CashFactory in the constructor; 100 to
 * 104 cover nominal 1000 to 20000, and 97 holds 50000.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;

public class BillTableResource_CRC implements BillTableResource {

	/**
	 * Package-private, so classes in this package can reach the map directly as well as through
	 * getBillTable.
	 */
	Map<Integer, CashUnit> table;

	public BillTableResource_CRC() {
		table = new HashMap<Integer, CashUnit>();
		CashFactory cf = CashFactory.getInstance("CRC");

		table.put(100, cf.getCashUnitByNominal(new Sum(1000D)));
		table.put(101, cf.getCashUnitByNominal(new Sum(2000D)));
		table.put(102, cf.getCashUnitByNominal(new Sum(5000D)));
		table.put(103, cf.getCashUnitByNominal(new Sum(10000D)));
		table.put(104, cf.getCashUnitByNominal(new Sum(20000D)));
		// Key 97 sits below the other keys yet holds the largest nominal, so the key order here
		// does not follow the nominal order.
		table.put(97,  cf.getCashUnitByNominal(new Sum(50000D)));

	}

	@Override
	public Map<Integer, CashUnit> getBillTable() {
		return table;
	}

}

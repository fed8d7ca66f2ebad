/*
 * Describes the acceptors for the MXP code: a banknote table and a coin table fixed in the
 * constructor, the code string kept in curency, and a fresh cash-back card per request.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
	* Ресурс подключенных к терминалу денегоприемников. 
	*/
public class CashResource_MXP extends BaseCashResource{
	private CashUnit[] cashUnits;
	private CashUnit[] coinUnits;
	private String curency = "MXP";
	public CashResource_MXP(){
		cashUnits = new CashUnit[]{
			new CashUnit(1, new Sum(20.00D), 3),
			new CashUnit(2, new Sum(50.00D), 3),
			new CashUnit(3, new Sum(100.00D), 3),
			new CashUnit(4, new Sum(200.00D), 3),
			new CashUnit(5, new Sum(500.00D), 3),
			new CashUnit(6, new Sum(1000.00D), 3)
		};
		// Sum(double) stores 100 times the value, rounded, so the 0.10 coin becomes 10 minor units
		// and 100.00 becomes 10000.
		coinUnits = new CashUnit[]{
			new CashUnit(7, new Sum(0.10D), 4),
			new CashUnit(8, new Sum(0.20D), 4),
			new CashUnit(9, new Sum(0.50D), 4),
			new CashUnit(10, new Sum(1.00D), 4),
			new CashUnit(11, new Sum(2.00D), 4),
			new CashUnit(12, new Sum(5.00D), 4),
			new CashUnit(13, new Sum(10.00D), 4),
			new CashUnit(14, new Sum(20.00D), 4),
			new CashUnit(15, new Sum(50.00D), 4),
			new CashUnit(16, new Sum(100.00D), 4)
		};
	}

	/**
	 * Returns the stored array itself rather than a copy, so an element a caller replaces changes
	 * the table for every later caller.
	 */
	public CashUnit[] getCashUnits() {
		return cashUnits;
	}

	public CashBackCard getCashBackCard() {
		return new CashBackCard(1000,new Sum());
	}

	public String getCurrency() {
		return curency;
	}

	public CashUnit[] getCoinUnits() {
		return coinUnits;
	}
}

/*
 * Fixes the RON acceptor configuration in the constructor: seven banknote units and four coin
 * units, the smallest being 0.01.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
	* Ресурс подключенных к терминалу денегоприемников. 
	*/
public class CashResource_RON extends BaseCashResource{
	private CashUnit[] cashUnits;
	private CashUnit[] coinUnits;
	private String curency = "RON";
	public CashResource_RON(){
		cashUnits = new CashUnit[]{
			new CashUnit(1, new Sum(1.00D), 3),
			new CashUnit(2, new Sum(5.00D), 3),
			new CashUnit(3, new Sum(10.00D), 3),
			new CashUnit(4, new Sum(50.00D), 3),
			new CashUnit(5, new Sum(100.00D), 3),
			new CashUnit(6, new Sum(200.00D), 3),
			new CashUnit(7, new Sum(500.00D), 3)
		};
		// The 0.01 coin becomes exactly 1 minor unit, the finest step a Sum can hold.
		coinUnits = new CashUnit[]{
			new CashUnit(8, new Sum(0.01D), 4),
			new CashUnit(9, new Sum(0.05D), 4),
			new CashUnit(10, new Sum(0.10D), 4),
			new CashUnit(11, new Sum(0.50D), 4)
		};
	}

	/**
	 * Hands back the stored array rather than a copy, so edits to it reach every caller.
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

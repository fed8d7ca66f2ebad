/*
 * Holds the NPR acceptor setup: six banknote units, numbered 1 to 6 by their first argument, and
 * an empty coin table, which the getters return unchanged.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
	* Ресурс подключенных к терминалу денегоприемников. 
	*/
public class CashResource_NPR extends BaseCashResource{
	private CashUnit[] cashUnits;
	private CashUnit[] coinUnits;
	private String curency = "NPR";
	public CashResource_NPR(){
		cashUnits = new CashUnit[]{
			new CashUnit(1, new Sum(10.00D), 3),
			new CashUnit(2, new Sum(20.00D), 3),
			new CashUnit(3, new Sum(50.00D), 3),
			new CashUnit(4, new Sum(100.00D), 3),
			new CashUnit(5, new Sum(500.00D), 3),
			new CashUnit(6, new Sum(1000.00D), 3)
		};
		// Zero coin units, given as a length-0 array rather than null.
		coinUnits = new CashUnit[]{
		};
	}

	public CashUnit[] getCashUnits() {
		return cashUnits;
	}

	public CashBackCard getCashBackCard() {
		// A fresh card on every call, valued at zero minor units.
		return new CashBackCard(1000,new Sum());
	}

	public String getCurrency() {
		return curency;
	}

	public CashUnit[] getCoinUnits() {
		return coinUnits;
	}
}

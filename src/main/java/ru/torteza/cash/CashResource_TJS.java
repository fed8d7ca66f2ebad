/*
 * Supplies the TJS acceptor table: nine banknote units, including a 3.00 note, and no coin units.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
	* Ресурс подключенных к терминалу денегоприемников. 
	*/
public class CashResource_TJS extends BaseCashResource{
	private CashUnit[] cashUnits;
	private CashUnit[] coinUnits;
	private String curency = "TJS";
	public CashResource_TJS(){
		cashUnits = new CashUnit[]{
			new CashUnit(1, new Sum(1.00D), 3),
			new CashUnit(2, new Sum(3.00D), 3),
			new CashUnit(3, new Sum(5.00D), 3),
			new CashUnit(4, new Sum(10.00D), 3),
			new CashUnit(5, new Sum(20.00D), 3),
			new CashUnit(6, new Sum(50.00D), 3),
			new CashUnit(7, new Sum(100.00D), 3),
			new CashUnit(8, new Sum(200.00D), 3),
			new CashUnit(9, new Sum(500.00D), 3)
		};
		// An empty array, so getCoinUnits returns length 0 and never null.
		coinUnits = new CashUnit[]{
		};
	}

	/**
	 * Returns the constructor's array itself, so every caller shares one instance.
	 */
	public CashUnit[] getCashUnits() {
		return cashUnits;
	}

	public CashBackCard getCashBackCard() {
		// Built anew on every call, with a zero Sum.
		return new CashBackCard(1000,new Sum());
	}

	public String getCurrency() {
		return curency;
	}

	public CashUnit[] getCoinUnits() {
		return coinUnits;
	}
}

/*
 * Describes the TMT acceptors: seven banknote units and eight coin units ranging from 0.01 to
 * 2.00. Both tables are fixed at construction and read back through the getters, and the code is
 * kept in the currency field.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
	* Ресурс подключенных к терминалу денегоприемников. 
	*/
public class CashResource_TMT extends BaseCashResource{
	private CashUnit[] cashUnits;
	private CashUnit[] coinUnits;
	private String currency = "TMT";
	public CashResource_TMT(){
		cashUnits = new CashUnit[]{
			new CashUnit(1, new Sum(1.00D), 3),
			new CashUnit(2, new Sum(5.00D), 3),
			new CashUnit(3, new Sum(10.00D), 3),
			new CashUnit(4, new Sum(20.00D), 3),
			new CashUnit(5, new Sum(50.00D), 3),
			new CashUnit(6, new Sum(100.00D), 3),
			new CashUnit(7, new Sum(500.00D), 3)
		};
		// The coins' first arguments continue from the banknotes, 8 to 15, so no two units in this
		// resource share one. The 0.02 coin is stored as 2 minor units after 100 times its value
		// is rounded.
		coinUnits = new CashUnit[]{
			new CashUnit(8, new Sum(0.01D), 4),
			new CashUnit(9, new Sum(0.02D), 4),
		       	new CashUnit(10, new Sum(0.05D), 4),
                       	new CashUnit(11, new Sum(0.10D), 4),
			new CashUnit(12, new Sum(0.20D), 4),
                       	new CashUnit(13, new Sum(0.50D), 4),
			new CashUnit(14, new Sum(1.00D), 4),
			new CashUnit(15, new Sum(2.00D), 4)
		};
	}

	public CashUnit[] getCashUnits() {
		return cashUnits;
	}

	public CashBackCard getCashBackCard() {
		return new CashBackCard(1000,new Sum());
	}

	public String getCurrency() {
		return currency;
	}

	public CashUnit[] getCoinUnits() {
		return coinUnits;
	}
}

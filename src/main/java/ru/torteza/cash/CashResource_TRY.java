/*
 * Holds the TRY acceptor setup: six banknote units from 5.00 to 200.00, and two coin units, 0.50
 * and 1.00.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
	* Ресурс подключенных к терминалу денегоприемников. 
	*/
public class CashResource_TRY extends BaseCashResource{
	private CashUnit[] cashUnits;
	private CashUnit[] coinUnits;
	private String curency = "TRY";
	public CashResource_TRY(){
		cashUnits = new CashUnit[]{
			new CashUnit(1, new Sum(5.00D), 3),
			new CashUnit(2, new Sum(10.00D), 3),
			new CashUnit(3, new Sum(20.00D), 3),
			new CashUnit(4, new Sum(50.00D), 3),
			new CashUnit(5, new Sum(100.00D), 3),
			new CashUnit(6, new Sum(200.00D), 3)
		};
		// Only two coins; 0.50 becomes 50 minor units and 1.00 becomes 100 once Sum(double) rounds
		// 100 times the value.
		coinUnits = new CashUnit[]{
			new CashUnit(7, new Sum(0.50D), 4),
			new CashUnit(8, new Sum(1.00D), 4)
		};
	}

	public CashUnit[] getCashUnits() {
		return cashUnits;
	}

	public CashBackCard getCashBackCard() {
		// A zero-valued card, newly created on each call.
		return new CashBackCard(1000,new Sum());
	}

	public String getCurrency() {
		return curency;
	}

	public CashUnit[] getCoinUnits() {
		return coinUnits;
	}
}

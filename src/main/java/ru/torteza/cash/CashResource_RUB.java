/*
 * Lists the RUB acceptor units: six banknotes and five coins. The code string is kept in curency,
 * and each request gets a new zero-valued cash-back card.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
	* Ресурс подключенных к терминалу денегоприемников. 
	*/
public class CashResource_RUB extends BaseCashResource{
	private CashUnit[] cashUnits;
	private CashUnit[] coinUnits;
	private String curency = "RUB";
	public CashResource_RUB(){
		cashUnits = new CashUnit[]{
			new CashUnit(1, new Sum(10.00D), 3),
			new CashUnit(2, new Sum(50.00D), 3),
			new CashUnit(3, new Sum(100.00D), 3),
			new CashUnit(4, new Sum(500.00D), 3),
			new CashUnit(5, new Sum(1000.00D), 3),
			new CashUnit(6, new Sum(5000.00D), 3)
		};
		// The 0.50 coin sits last, after 10.00, so this table is not in ascending order of value;
		// code that needs an order has to sort it itself.
		coinUnits = new CashUnit[]{
			new CashUnit(7, new Sum(1.00D), 4),
			new CashUnit(8, new Sum(2.00D), 4),
			new CashUnit(9, new Sum(5.00D), 4),
			new CashUnit(10, new Sum(10.00D), 4),
                        new CashUnit(11, new Sum(0.50D), 4)
		};
	}

	/**
	 * The same array is returned on every call.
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

/*
 * Defines the PHP acceptor units: seven banknotes and six coins, with first arguments running on
 * from 1 to 13 across both tables. The units are exposed together with the code string and a
 * zero-valued cash-back card.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Ресурс подключенных к терминалу денегоприемников. 
 */
public class CashResource_PHP extends BaseCashResource{
	private CashUnit[] cashUnits;
	private CashUnit[] coinUnits;
	private String curency = "PHP";
	public CashResource_PHP(){
		cashUnits = new CashUnit[]{
			new CashUnit(1, new Sum(10.00D), 3),
			new CashUnit(2, new Sum(20.00D), 3),
			new CashUnit(3, new Sum(50.00D), 3),
			new CashUnit(4, new Sum(100.00D), 3),
			new CashUnit(5, new Sum(200.00D), 3),
			new CashUnit(6, new Sum(500.00D), 3),
			new CashUnit(7, new Sum(1000.00D), 3)
		};
		// Coin values such as 0.25 are stored as 25 minor units, because Sum(double) rounds 100
		// times the amount to an int.
		coinUnits = new CashUnit[]{
			new CashUnit(8, new Sum(0.05D), 4),
			new CashUnit(9, new Sum(0.10D), 4),
			new CashUnit(10, new Sum(0.25D), 4),
			new CashUnit(11, new Sum(1.00D), 4),
			new CashUnit(12, new Sum(5.00D), 4),
			new CashUnit(13, new Sum(10.00D), 4)
		};
	}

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

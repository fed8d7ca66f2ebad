/*
 * Supplies fixed tables of banknote and coin acceptor units for the MKD code. The constructor
 * builds both tables once and the getters hand them out, and the code string comes from a field
 * initializer.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
	* Ресурс подключенных к терминалу денегоприемников.
	*/
public class CashResource_MKD extends BaseCashResource{
	private CashUnit[] cashUnits;
	private CashUnit[] coinUnits;
	private String currency = "MKD";
	public CashResource_MKD(){
		// Banknote units all take 3 as their last constructor argument, while coins take 4; the
		// first arguments here run 370 to 375.
		cashUnits = new CashUnit[]{
			new CashUnit(370, new Sum(10.00D), 3),
			new CashUnit(371, new Sum(50.00D), 3),
			new CashUnit(372, new Sum(100.00D), 3),
			new CashUnit(373, new Sum(500.00D), 3),
			new CashUnit(374, new Sum(1000.00D), 3),
			new CashUnit(375, new Sum(5000.00D), 3)
		};
		coinUnits = new CashUnit[]{
			new CashUnit(385, new Sum(1.00D), 4),
			new CashUnit(386, new Sum(2.00D), 4),
			new CashUnit(387, new Sum(5.00D), 4),
			new CashUnit(388, new Sum(10.00D), 4),
			new CashUnit(389, new Sum(50.00D), 4)
		};
	}

	public CashUnit[] getCashUnits() {
		return cashUnits;
	}

	public CashBackCard getCashBackCard() {
		// Returns a new card object on every call, built with a zero Sum.
		return new CashBackCard(1000,new Sum());
	}

	public String getCurrency() {
		return currency;
	}

	public CashUnit[] getCoinUnits() {
		return coinUnits;
	}
}

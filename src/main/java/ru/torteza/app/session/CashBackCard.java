package ru.torteza.app.session;

import java.io.Serializable;

import ru.torteza.cash.Sum;

/**
 * Сдача на PIN-код (cash-back card) в пакете сессии: PIN и номинал сдачи.
 */
public class CashBackCard implements Serializable {

	static final long	serialVersionUID	= 1L;

	private final String	pincode;

	private Sum				nominal;

	public CashBackCard(String pincode, Sum nominal) {
		this.pincode = pincode;
		this.nominal = nominal;
	}

	public String getPincode() {
		return pincode;
	}

	public Sum getNominal() {
		return nominal;
	}

	public void setNominal(Sum nominal) {
		this.nominal = nominal;
	}
}

/*
 * Immutable serializable holder for one card balance as the card module reports it. The amount and
 * currency stay one unparsed string.
 */
package ru.torteza.input.model.advanced.actions.cardmodule;

import java.io.Serializable;

/**
 * Баланс карты: сумма с кодом валюты, например "10.0 RUB".
 */
public class BalanceOperationResult implements Serializable {

    public static final long serialVersionUID = 0L;

    private final String balance;

    public BalanceOperationResult(String balance) {
        this.balance = balance;
    }

    public String getBalance() {
        return balance;
    }

    @Override
    public String toString() {
        return "BalanceOperationResult{balance=" + balance + '}';
    }
}

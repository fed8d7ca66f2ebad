/*
 * STAND-IN for the bank-card module (a host library that is not in the code): an amount in minor units with its currency.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.connector.model;

public class Amount {

    private final long value;
    private final Currency currency;

    public Amount(long value, Currency currency) {
        this.value = value;
        this.currency = currency;
    }

    public long getValue() {
        return value;
    }

    public Currency getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return value + " " + currency;
    }
}

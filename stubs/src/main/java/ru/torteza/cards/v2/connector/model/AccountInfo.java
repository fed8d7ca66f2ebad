/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the account behind a card.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.connector.model;

public class AccountInfo {

    private final String number;
    private final Currency currency;

    public AccountInfo(String number, Currency currency) {
        this.number = number;
        this.currency = currency;
    }

    public String getNumber() {
        return number;
    }

    public Currency getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return "AccountInfo[" + number + ", " + currency + "]";
    }
}

/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the answer to a balance request (balance in minor units).
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.connector.model;

public class OperationBalanceResult extends OperationResult {

    private final long balance;

    public OperationBalanceResult(String rrn, String authIdentResponse, String stan, String terminal, String merchant, Currency currency, long balance) {
        super(rrn, authIdentResponse, stan, terminal, merchant, currency);
        this.balance = balance;
    }

    public long getBalance() {
        return balance;
    }
}

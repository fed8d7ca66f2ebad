/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the answer to a deposit to a card.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.connector.model;

public class OperationDepositResult extends OperationResult {

    private final Amount acquireFee;

    public OperationDepositResult(String rrn, String authIdentResponse, String stan, String terminal, String merchant, Currency currency, Amount acquireFee) {
        super(rrn, authIdentResponse, stan, terminal, merchant, currency);
        this.acquireFee = acquireFee;
    }

    public Amount getAcquireFee() {
        return acquireFee;
    }
}

/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the answer to a card-to-card transfer.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.connector.model;

public class OperationTransferResult extends OperationDepositResult {

    private final String panRecipient;

    public OperationTransferResult(String rrn, String authIdentResponse, String stan, String terminal, String merchant, Currency currency, Amount acquireFee, String panRecipient) {
        super(rrn, authIdentResponse, stan, terminal, merchant, currency, acquireFee);
        this.panRecipient = panRecipient;
    }

    public String getPanRecipient() {
        return panRecipient;
    }
}

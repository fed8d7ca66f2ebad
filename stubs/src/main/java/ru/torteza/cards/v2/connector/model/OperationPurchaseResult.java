/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the answer to a purchase.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.connector.model;

public class OperationPurchaseResult extends OperationResult {

    public OperationPurchaseResult(String rrn, String authIdentResponse, String stan, String terminal, String merchant, Currency currency) {
        super(rrn, authIdentResponse, stan, terminal, merchant, currency);
    }
}

/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the answer to the module's request for an amount.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.FinanceOperation;

public interface CashRequireListener {

    void onResult(FinanceOperation operation);

    void onCancel();
}

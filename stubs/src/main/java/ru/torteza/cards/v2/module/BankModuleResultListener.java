/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the result of an operation without a card (bank variant).
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.BankModuleError;

public interface BankModuleResultListener<T extends OperationResult> {

    void onError(BankModuleError error, String message);

    void onResult(T result, CardInfo cardInfo);
}

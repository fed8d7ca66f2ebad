/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the result of a card operation.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.CardModuleError;

public interface CardModuleResultListener<T extends OperationResult> {

    void onError(CardModuleError error, String message, CardInfo cardInfo);

    void onCardData(CardData cardData);

    void onResult(T result, CardInfo cardInfo);
}

/*
 * Forwards card-module deposit callbacks to a delegate listener that can be set or replaced at any
 * time. While no delegate is set, every event is silently dropped.
 */
package ru.torteza.module.card.proxy;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;

public class DepositListenerProxy<T extends OperationDepositResult> implements CardModuleResultListener<T> {

    /**
     * Delegate that receives the forwarded events. A null value means nothing is forwarded.
     */
    private CardModuleResultListener<? extends OperationDepositResult> listener;

    public void setListener(CardModuleResultListener<? extends OperationDepositResult> listener) {
        this.listener = listener;
    }

    @Override
    public void onError(CardModuleError cardModuleError, String s, CardInfo cardInfo) {
        // The field is read once into a local, so the null check and the call act on the same
        // delegate even if setListener runs in between.
        CardModuleResultListener<? extends OperationDepositResult> current = listener;
        if (current != null) {
            current.onError(cardModuleError, s, cardInfo);
        }
    }

    @Override
    public void onCardData(CardData cardData) {
        CardModuleResultListener<? extends OperationDepositResult> current = listener;
        if (current != null) {
            current.onCardData(cardData);
        }
    }

    @Override
    public void onResult(T result, CardInfo cardInfo) {
        // The raw listener type lets the T result be passed to a delegate typed with a wildcard.
        // The delegate must accept the runtime type of the result.
        OperationResult operationResult = result;
        CardModuleResultListener current = listener;
        if (current != null) {
            current.onResult(operationResult, cardInfo);
        }
    }
}

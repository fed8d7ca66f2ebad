/*
 * Passes each bank deposit result or error to whatever listener is set at the moment it arrives.
 * setListener can replace or clear that listener at any time. Each callback reads the field once,
 * so the null check and the call always use the same listener, and with none set the result is
 * silently lost.
 */
package ru.torteza.module.card.proxy;

import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.model.BankModuleError;
import ru.torteza.cards.v2.module.BankModuleResultListener;
import ru.torteza.cards.v2.module.CardInfo;

/**
 * Передает результат зачисления без карты (банковский вариант) слушателю, заданному на момент
 * ответа. Без слушателя ответ отбрасывается.
 */
public class BankDepositListenerProxy implements BankModuleResultListener<OperationDepositResult> {

    /**
     * Volatile, so a listener set on one thread is seen by the thread delivering the callback. A
     * null value means results and errors are dropped.
     */
    private volatile BankModuleResultListener<OperationDepositResult> listener;

    public void setListener(BankModuleResultListener<OperationDepositResult> listener) {
        this.listener = listener;
    }

    @Override
    public void onError(BankModuleError error, String message) {
        BankModuleResultListener<OperationDepositResult> current = listener;
        if (current != null) {
            current.onError(error, message);
        }
    }

    @Override
    public void onResult(OperationDepositResult result, CardInfo cardInfo) {
        BankModuleResultListener<OperationDepositResult> current = listener;
        if (current != null) {
            current.onResult(result, cardInfo);
        }
    }
}

/*
 * STAND-IN for the POS terminal library (not in the code): the outcome of a payment job.
 * See TortezaPos for how a run or a test puts a card in.
 */
package ru.torteza.pos;

public interface PosResultListener {

    enum ErrorCause {
        /** клиент отменил операцию или операция прервана */
        CANCELLED,
        /** карта не вставлена вовремя */
        TIMEOUT,
        /** неверный ПИН */
        WRONG_PIN,
        /** банк отказал */
        DECLINED
    }

    void onSuccess(CardPaymentResult result);

    void onError(ErrorCause cause);
}

/*
 * STAND-IN for the POS terminal library (not in the code): a payment job: amount in minor units, currency and its listeners.
 * See TortezaPos for how a run or a test puts a card in.
 */
package ru.torteza.pos;

public class CashlessOperation {

    private final long amount;
    private final String currency;
    private final PosResultListener resultListener;
    private final PosEventListener eventListener;

    public CashlessOperation(long amount, String currency, PosResultListener resultListener, PosEventListener eventListener) {
        this.amount = amount;
        this.currency = currency;
        this.resultListener = resultListener;
        this.eventListener = eventListener;
    }

    public long getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public PosResultListener getResultListener() {
        return resultListener;
    }

    public PosEventListener getEventListener() {
        return eventListener;
    }
}

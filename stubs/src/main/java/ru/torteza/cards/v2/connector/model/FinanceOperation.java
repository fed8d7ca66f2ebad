/*
 * STAND-IN for the bank-card module (a host library that is not in the code): a financial operation asked of the bank: amount and commission in minor units.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Map;

public class FinanceOperation {

    private final Map<String, String> data;
    private final int amount;
    private final int commission;
    private final Currency currency;
    private final String mcc;
    private final String merchantId;

    public FinanceOperation(int amount, int commission) {
        this(null, amount, commission, null, null, null);
    }

    public FinanceOperation(Map<String, String> data, int amount, int commission, Currency currency, String mcc, String merchantId) {
        this.data = data;
        this.amount = amount;
        this.commission = commission;
        this.currency = currency;
        this.mcc = mcc;
        this.merchantId = merchantId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public int getAmount() {
        return amount;
    }

    public int getCommission() {
        return commission;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMerchantId() {
        return merchantId;
    }

    @Override
    public String toString() {
        return "FinanceOperation[amount=" + amount + ", commission=" + commission + ", mcc=" + mcc + ", merchant=" + merchantId + "]";
    }
}

/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the bank's answer to an operation.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.HashMap;
import java.util.Map;

public class OperationResult {

    private final String rrn;
    private final String authIdentResponse;
    private final String stan;
    private final String terminal;
    private final String merchant;
    private final Currency currency;
    private final Map<String, String> additionalData = new HashMap<String, String>();

    public OperationResult(String rrn, String authIdentResponse, String stan, String terminal, String merchant, Currency currency) {
        this.rrn = rrn;
        this.authIdentResponse = authIdentResponse;
        this.stan = stan;
        this.terminal = terminal;
        this.merchant = merchant;
        this.currency = currency;
    }

    public String getRrn() {
        return rrn;
    }

    public String getAuthIdentResponse() {
        return authIdentResponse;
    }

    public String getStan() {
        return stan;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getMerchant() {
        return merchant;
    }

    public Currency getCurrency() {
        return currency;
    }

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[rrn=" + rrn + ", auth=" + authIdentResponse + ", stan=" + stan + ", terminal=" + terminal + ", merchant=" + merchant + ", currency=" + currency + "]";
    }
}

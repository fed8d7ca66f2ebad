/*
 * STAND-IN for the bank-card module (a host library that is not in the code): a currency by ISO digit and letter code.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.connector.model;

public class Currency {

    private final String digitCode;
    private final String alphaCode;

    public Currency(String digitCode, String alphaCode) {
        this.digitCode = digitCode;
        this.alphaCode = alphaCode;
    }

    public String getDigitCode() {
        return digitCode;
    }

    public String getAlphaCode() {
        return alphaCode;
    }

    @Override
    public String toString() {
        return digitCode;
    }
}

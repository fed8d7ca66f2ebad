/*
 * STAND-IN for the POS terminal library (not in the code): the terminal's answer to a successful payment, with its slip.
 * See TortezaPos for how a run or a test puts a card in.
 */
package ru.torteza.pos;

public class CardPaymentResult {

    private final String pan;
    private final String authCode;
    private final String refNum;
    private final String merchant;
    private final String terminal;
    private final String receipt;

    public CardPaymentResult(String pan, String authCode, String refNum, String merchant, String terminal, String receipt) {
        this.pan = pan;
        this.authCode = authCode;
        this.refNum = refNum;
        this.merchant = merchant;
        this.terminal = terminal;
        this.receipt = receipt;
    }

    public String getPan() {
        return pan;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getRefNum() {
        return refNum;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return "CardPaymentResult[pan=" + pan + ", auth=" + authCode + ", rrn=" + refNum + ", terminal=" + terminal + "]";
    }
}

/*
 * STAND-IN for the bank-card module (a host library that is not in the code): what the module knows of the card of an operation.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.AccountInfo;

public class CardInfo {

    private final String pan;
    private final PanHash panHash;
    private final boolean iinCard;
    private final String cardholderName;
    private final String expirationDate;
    private final String terminal;
    private final AccountInfo accountInfo;

    public CardInfo(String pan, PanHash panHash, boolean iinCard, String cardholderName, String expirationDate, String terminal, AccountInfo accountInfo) {
        this.pan = pan;
        this.panHash = panHash;
        this.iinCard = iinCard;
        this.cardholderName = cardholderName;
        this.expirationDate = expirationDate;
        this.terminal = terminal;
        this.accountInfo = accountInfo;
    }

    /**
     * @return номер карты в маскированном виде
     */
    public String getPan() {
        return pan;
    }

    public PanHash getPanHash() {
        return panHash;
    }

    public boolean isIinCard() {
        return iinCard;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getTerminal() {
        return terminal;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    @Override
    public String toString() {
        return "CardInfo[" + pan + ", iin=" + iinCard + ", terminal=" + terminal + "]";
    }
}

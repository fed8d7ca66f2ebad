/*
 * STAND-IN for the bank-card module (a host library that is not in the code): what the reader reads from a card before any PIN.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.connector.model;

public class CardData {

    private final String pan;
    private final boolean iinCard;

    public CardData(String pan, boolean iinCard) {
        this.pan = pan;
        this.iinCard = iinCard;
    }

    /**
     * @return номер карты в маскированном виде
     */
    public String getPan() {
        return pan;
    }

    /**
     * @return карта выпущена банком модуля (по BIN)
     */
    public boolean isIinCard() {
        return iinCard;
    }
}

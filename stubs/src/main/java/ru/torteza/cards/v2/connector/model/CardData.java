/*
 * STAND-IN for the bank-card module (a host library that is not in the code): what the reader reads from a card before any PIN.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.connector.model;

public class CardData {

    private final String pan;
    private final boolean iinCard;
    private final String[] tracks;

    public CardData(String pan, boolean iinCard, String... tracks) {
        this.pan = pan;
        this.iinCard = iinCard;
        this.tracks = tracks;
    }

    /**
     * @param track номер дорожки (1, 2)
     * @return данные дорожки или null
     */
    public String getTrack(int track) {
        return track >= 1 && track <= tracks.length ? tracks[track - 1] : null;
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

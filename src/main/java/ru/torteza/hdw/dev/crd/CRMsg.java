package ru.torteza.hdw.dev.crd;

/**
 * Тексты сообщений кардридера.
 */
public final class CRMsg {

    private CRMsg() {
    }

    /**
     * Состояние карты для журнала; коды состояний задает драйвер.
     */
    public static String getCardState(int cardState) {
        return "card state " + cardState;
    }
}

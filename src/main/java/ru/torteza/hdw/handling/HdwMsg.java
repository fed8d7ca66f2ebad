package ru.torteza.hdw.handling;

/**
 * Тексты сообщений оборудования.
 */
public class HdwMsg {

    private HdwMsg() {
    }

    /**
     * Маркер 4 ставит BaseCashAcceptorDriver.stack: купюра зачислена раньше обычного времени приема.
     */
    public static String getFraudMarker(int markerId) {
        switch (markerId) {
            case 4:
                return "Stack faster than normal accept time";
            default:
                return "Unknown fraud marker";
        }
    }
}

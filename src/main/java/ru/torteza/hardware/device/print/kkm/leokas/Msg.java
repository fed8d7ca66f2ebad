/*
 * Turns numeric result codes, answer types and status flag words into texts from the `messages`
 * bundle of this package. A missing result or answer-type key returns the key itself, such as
 * "result.5". A missing flag name yields an empty string.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.util.ResourceBundle;

/**
 * Сообщения по кодам результата и тд.
 */
public final class Msg {
    /**
     * The bundle is loaded when the class initialises; if it is missing, class initialisation
     * fails and every method becomes unusable.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Msg.class.getPackage().getName() + ".messages");

    private Msg() {
    }

    public static String getResult(int error) {
        String key = "result." + error;
        try {
            return BUNDLE.getString(key);
        } catch (Exception ex) {
            return key;
        }
    }

    public static String getAnswerType(int type) {
        String key = "ans." + type;
        try {
            return BUNDLE.getString(key);
        } catch (Exception ex) {
            return key;
        }
    }

    public static String getStatus(int flags) {
        return getAttributes("status.flag.", flags);
    }

    public static String getStatusEx(int flags) {
        return getAttributes("exstatus.flag.", flags);
    }

    /**
     * Checks the low 16 bits, joins the names of set bits with commas and appends the word in hex.
     * For example, 0x0003 gives "name0,name1|0x0003". Higher bits appear only in the hex part.
     */
    private static String getAttributes(String prefix, int flags) {
        int mask = 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if ((flags & mask) != 0) {
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(getFlagName(prefix, i));
            }
            mask = mask << 1;
        }
        return sb.toString() + String.format("|0x%04X", flags);
    }

    private static String getFlagName(String prefix, int bitNum) {
        try {
            return BUNDLE.getString(prefix + bitNum);
        } catch (Exception ex) {
            return "";
        }
    }

}

/*
 * Looks up readable texts for numeric result codes in the "messages" resource bundle of this
 * package, and reports nonzero results. getMessage supplies the text for both reporting methods. A
 * result of 0 is ignored by both. addRes only logs a nonzero result, while addResEx logs it and
 * then throws TfaResultException carrying the code and its text.
 */
package ru.torteza.hardware.device.print.kkm.tfa.msg;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Набор методов получения описаний ошибок ФА
 *
 */
public class TfaMessages {

    /**
     * Loaded once when the class initialises, so a missing bundle makes the class unusable.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(
            TfaMessages.class.getPackage().getName() + ".messages");
    private static Logger log = Logger.getLogger("print");

    protected TfaMessages() {
        throw new IllegalAccessError("Utility class");
    }

    public static String getMessage(int code) {
        try {
            // The key is the decimal code, e.g. -5 becomes "-5". Any lookup failure falls back to
            // the "undefined" entry, and that lookup itself is not guarded.
            return bundle.getString(String.format("%d", code));

        } catch (Throwable ex) {
            return bundle.getString("undefined");
        }
    }

    public static void addRes(int result) {
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + TfaMessages.getMessage(result));
        }

    }

    public static void addResEx(int result) throws TfaResultException {
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + TfaMessages.getMessage(result));
            throw new TfaResultException(result, TfaMessages.getMessage(result));
        }

    }

}

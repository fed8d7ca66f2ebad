/*
 * Turns numeric register result codes into text from a resource bundle named messages in this
 * package. It also logs non-zero codes to the "print" logger, and addResEx additionally throws the
 * code and its text as a TreasurerResultException.
 */
package ru.torteza.hardware.device.print.kkm.treasurer.msg;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerResult;

public class TreasurerMessages {
    
    /**
     * Loaded once when the class initialises; if the bundle cannot be found, class initialisation
     * fails and no method here can be used.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(TreasurerMessages.class.getPackage().getName()+".messages");
    private static Logger log = Logger.getLogger("print");
    
    /**
     * The lookup key is the code in decimal, so 5 looks up "5" and -3 looks up "-3"; any failure,
     * such as a missing key, falls back to the "undefined" entry.
     */
    public static String getMessage(int error) {
        try {
            return bundle.getString(String.format("%d", error));
        } catch (Throwable ex) {
        }
        return bundle.getString("undefined");
    }
    
    public static String getMessage(TreasurerResult error) {
        return getMessage(error.getError());
    } 
    
    /**
     * A result of OK is silent; any other code is logged with its message.
     */
    public static void addRes(int result) {
        if (result != TreasurerResult.OK) {
            log.info("Результат: " + result+", message="+getMessage(result));
        }
    }

    /**
     * Same as addRes(int), with the caller's identifier put in front of the log line.
     */
    public static void addRes(String id, int result) {
        if (result != TreasurerResult.OK) {
            log.info(id+", результат: " + result+", message="+getMessage(result));
        }
    }
    
    /**
     * For a non-OK result, the code is logged and then thrown, so callers get both the number and
     * its text; for OK, it returns normally.
     */
    public static void addResEx(int result) throws TreasurerResultException {
        if (result != TreasurerResult.OK) {
            log.info("Результат: " + result+", message="+getMessage(result));
            throw new TreasurerResultException(result, getMessage(result));
        }
    }
    
    public static void addResEx(TreasurerResult error) throws TreasurerResultException {
        addResEx(error.getError());
    } 
}

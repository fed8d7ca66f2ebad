package ru.torteza.hardware.device.print.kkm.atol.msg;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.atol.AtolResult;

public class m {
    
    /**
     * Loaded once at class initialisation from the "messages" bundle in this package.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(m.class.getPackage().getName()+".messages");
    private static Logger log = Logger.getLogger("print");
    
    /**
     * The key is the code in decimal, so 5 looks up "5". Any failed lookup falls back to the
     * "undefined" key, and that key must exist or the lookup throws.
     */
    public static String getMessage(int error) {
        try {
            return bundle.getString(String.format("%d", error));
        } catch (Throwable ex) {
        }
        return bundle.getString("undefined");
    }
    
    public static String getMessage(AtolResult error) {
        return getMessage(error.getError());
    } 
    
    /**
     * Logs only non-OK results and never throws. The addResEx variants log and then throw.
     */
    public static void addRes(int result) {
        if (result != AtolResult.OK) {
            log.info("Результат: " + result+", message="+getMessage(result));
        }
    }

    public static void addRes(String id, int result) {
        if (result != AtolResult.OK) {
            log.info(id+", результат: " + result+", message="+getMessage(result));
        }
    }
    
    public static void addResEx(int result) throws AtolResultException {
        if (result != AtolResult.OK) {
            log.info("Результат: " + result+", message="+getMessage(result));
            throw new AtolResultException(result, getMessage(result));
        }
    }
    
    public static void addResEx(AtolResult error) throws AtolResultException {
        addResEx(error.getError());
    } 
}

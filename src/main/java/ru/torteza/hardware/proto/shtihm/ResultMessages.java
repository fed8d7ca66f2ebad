/*
 * Turns device result codes into text from this package's messages resource bundle and logs
 * nonzero codes; addResEx also throws them as StrihResultException, while 0 passes silently.
 */
package ru.torteza.hardware.proto.shtihm;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ResultMessages {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(ResultMessages.class.getPackage().getName() + ".messages");
    private static Logger log = Logger.getLogger("print");

    public static String get(int error) {
        try {
            // Keys are decimal, so 0x4b looks up "75"; any failure, a missing key included, falls
            // back to "undefined".
            return bundle.getString(String.format("%d", error));
        } catch (Throwable ex) {
            return bundle.getString("undefined");
        }
    }

    public static String get(Result error) {
        if (error != null) {
            return get(error.getError());
        }
        return null;
    }

    public static void addRes(int result) {
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + get(result));
        }
    }

    public static void addResEx(int result) throws StrihResultException {
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + get(result));
            throw new StrihResultException(result, get(result));
        }
    }

    /**
     * Needs a non-null Result, unlike get(Result), which returns null for null.
     */
    public static void addResEx(Result error) throws StrihResultException {
        addResEx(error.getError());
    }
}

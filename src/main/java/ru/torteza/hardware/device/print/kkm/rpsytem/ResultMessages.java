/*
 * Maps numeric result codes to texts from a resource bundle named after this package plus
 * ".messages", and reports nonzero codes. Both get overloads end in the int lookup; addRes only
 * logs a nonzero code, while addResEx logs it and then throws RpSystemResultException carrying the
 * code and its text.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ResultMessages {
    private static final ResourceBundle bundle = ResourceBundle.getBundle(ResultMessages.class.getPackage().getName()+".messages");
    private static Logger log = Logger.getLogger("print");
    
    public static String get(int error){
        try{
            // The key is the decimal form of the code, e.g. -3 looks up "-3"; any failure falls
            // back to the "undefined" key.
            return bundle.getString(String.format("%d", error));
        } catch(Throwable ex){
            return bundle.getString("undefined");
        }    
    }
    
    public static String get(Result error){
        if(error != null){
            return get(error.getError());
        }
        return null;
    }

    public static void addRes(int result) {
        if(result != 0) {
            log.info("Результат: "+ result +", message=" + get(result));
        }
    }
    
    public static void addResEx(int result) throws RpSystemResultException {
        if(result != 0) {
            log.info("Результат: "+ result +", message=" + get(result));
            throw new RpSystemResultException(result, get(result));
        }
    }
    
    public static void addResEx(Result error) throws RpSystemResultException {
        // Precondition: error must be non-null, since unlike get(Result) there is no null check.
        addResEx(error.getError()); 
    }
    
}

/*
 * Turns numeric device result codes into text from a resource bundle named after this package plus
 * "messages", and logs nonzero codes. The addResEx variants also throw StrihResultException
 * carrying the code and its text, while addRes only logs.
 */
package ru.torteza.hardware.proto.payonline;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class Messages
{
    private static final ResourceBundle bundle = ResourceBundle.getBundle(Messages.class.getPackage().getName() + ".messages");
    
    private static Logger log;

    static
    {
        log = Logger.getLogger("print");
    }
    
    public static String get(int error)
    {
        try
        {
            // Keys are plain decimal strings, so code 0x16 is looked up as "22"; any failure, such
            // as a missing key, falls back to the "undefined" entry.
            return bundle.getString(String.format("%d", error));
        } catch (Throwable ex)
        {
            return bundle.getString("undefined");
        }
    }

    public static String get(Result error)
    {
        if (error != null)
            return get(error.getError());
        return null;
    }
    
    public static void addRes(int result)
    {
        if (result != 0)
        {
            log.info("Результат: "+result+", message="+Messages.get(result));
        }
    }

    public static void addResEx(int result) throws StrihResultException
    {
        if (result != 0)
        {
            log.info("Результат: "+result+", message="+Messages.get(result));
            throw new StrihResultException(result,Messages.get(result));
        }
    }

    public static void addResEx(Result error) throws StrihResultException
    {
        addResEx(error.getError());
    }
}

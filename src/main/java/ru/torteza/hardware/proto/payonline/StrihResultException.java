/*
 * Checked exception that carries an integer device result code next to the usual message and
 * cause; Messages.addResEx throws it with the code and that code's bundle text.
 */
package ru.torteza.hardware.proto.payonline;

public class StrihResultException extends Exception
{

    private int errorCode;

    public StrihResultException(int errorCode, Throwable cause)
    {
        super(cause);

        this.errorCode = errorCode;
    }

    public StrihResultException(int errorCode, String message, Throwable cause)
    {
        super(message, cause);

        this.errorCode = errorCode;
    }

    public StrihResultException(int errorCode, String message)
    {
        super(message);

        this.errorCode = errorCode;
    }

    /**
     * Leaves the message null.
     */
    public StrihResultException(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}

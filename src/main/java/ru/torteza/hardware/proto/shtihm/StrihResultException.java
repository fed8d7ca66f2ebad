/*
 * A checked exception that carries a device's numeric result code alongside the usual message and
 * cause. Every constructor stores the code for getErrorCode(), and ResultMessages.addResEx throws
 * it with the code's text.
 */
package ru.torteza.hardware.proto.shtihm;

public class StrihResultException extends Exception {

    private int errorCode;

    public StrihResultException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public StrihResultException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public StrihResultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public StrihResultException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}

/*
 * Checked exception that keeps the numeric result code alongside an optional message and cause, so
 * callers can branch on the code.
 */
package ru.torteza.hardware.device.print.kkm.tfa.msg;

public class TfaResultException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Every constructor sets this field, so the code is always present.
     */
    private final int errorCode;

    public TfaResultException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public TfaResultException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public TfaResultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public TfaResultException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}

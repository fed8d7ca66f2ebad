/*
 * Checked exception that carries the register's numeric result code next to the usual message and
 * cause, so handlers can branch on getErrorCode.
 */
package ru.torteza.hardware.device.print.kkm.treasurer.msg;

public class TreasurerResultException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Set by every constructor and never changed afterwards.
     */
    private final int errorCode;
    

    public TreasurerResultException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public TreasurerResultException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public TreasurerResultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Builds an exception with neither a message nor a cause, only the code.
     */
    public TreasurerResultException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
    
}

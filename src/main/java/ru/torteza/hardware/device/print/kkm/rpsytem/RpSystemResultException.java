/*
 * Checked exception that carries an integer error code alongside the usual message and cause. Four
 * constructors cover the combinations, and the code cannot change after construction.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

public class RpSystemResultException extends Exception {

    private int errorCode;

    public RpSystemResultException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public RpSystemResultException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public RpSystemResultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public RpSystemResultException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

package ru.torteza.hardware.device.print.kkm.atol.msg;

/**
 * Checked exception that carries the device error code. m.addResEx throws it for
 * any non-OK result. The code is kept even without a message or cause.
 */
public class AtolResultException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;
    

    public AtolResultException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public AtolResultException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public AtolResultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public AtolResultException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
    
}

/*
 * Checked exception for the eSSP layer; eSSPLayer's constructor wraps any failure to obtain its
 * cipher in it.
 */
package ru.torteza.hardware.proto.essp;

public class eSSPException extends Exception {

    public eSSPException(Throwable cause) {
        super(cause);
    }

    public eSSPException(String message, Throwable cause) {
        super(message, cause);
    }

    public eSSPException(String message) {
        super(message);
    }

    public eSSPException() {
    }
}

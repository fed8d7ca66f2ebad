/*
 * Checked exception that Connection throws when a reply header is 0x05; it is not an IOException,
 * so it bypasses retries.
 */
package ru.torteza.hardware.proto.cctalk.v2;

public class NakException extends Exception {
    public NakException() {
    }

    public NakException(String message) {
        super(message);
    }

    public NakException(String message, Throwable cause) {
        super(message, cause);
    }

    public NakException(Throwable cause) {
        super(cause);
    }
}

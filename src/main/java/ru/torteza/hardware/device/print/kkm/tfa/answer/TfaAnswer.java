/*
 * Pairs an integer error code with a byte array, both fixed at construction; the array reference
 * is kept as passed, not copied.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

public class TfaAnswer {
    private final int errorCode;
    private final byte[] data;

    public TfaAnswer(int errorCode, byte[] data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public byte[] getData() {
        return data;
    }
}

/*
 * Pairs an integer result code from the register with optional typed data, where a code of 0 means
 * success.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

public class TreasurerResult<T> {
    
    public static final int OK = 0;

    private final int error;
    /**
     * Stays null when the one-argument constructor is used.
     */
    private T data;
    
    public TreasurerResult(int error) {
        this.error = error;
    }

    public TreasurerResult(int error, T data) {
        this.error = error;
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public int getError() {
        return error;
    }

    @Override
    public String toString() {
        return "TreasurerResult{" + "error=" + error + ", data=" + data + '}';
    }

    
}

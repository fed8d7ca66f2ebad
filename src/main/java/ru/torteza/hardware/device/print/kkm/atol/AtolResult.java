/*
 * Pairs a device error code with optional data. OK (0) marks success, and the error-only
 * constructor leaves the data null.
 */
package ru.torteza.hardware.device.print.kkm.atol;

public class AtolResult<T> {

    public static final int OK = 0;

    private final int error;

    private T data;

    public AtolResult(int error) {
        this.error = error;
    }

    public AtolResult(int error, T data) {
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
        return "AtolResult{" + "error=" + error + ", data=" + data + '}';
    }
}

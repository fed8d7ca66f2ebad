package ru.torteza.hardware.proto.essp;

/**
 * Outcome of an SSP command: the status byte of the reply plus an optional payload; only 0xF0
 * (OK) counts as success in isOk.
 */
public class Result<T> {
    public static final int OK = 0xF0;

    private int error;

    public Result(int error) {
        this.error = error;
    }

    public Result(int error, T obj) {
        this.error = error;
        data = obj;
    }

    public boolean isOk() {
        return error == OK;
    }

    public int getError() {
        return error;
    }

    /**
     * Remains null when the one-argument constructor is used, so callers must not assume a payload
     * exists.
     */
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Result{" + "error=" + error + ", data=" + data + '}';
    }
    
}

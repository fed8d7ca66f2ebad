/*
 * Holds one device reply as a status word, an error code and payload bytes. `toString` shows the
 * status in hex for logs.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.util.Arrays;

import ru.torteza.io.utils.BU;

public class Result {
    private final int status;
    private final int error;
    private final byte[] data;

    public Result(int status, int error, byte[] data) {
        this.status = status;
        this.error = error;
        // The array is stored as passed, and `getData` returns that same array.
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Result{" +
                "status=" + BU.toHex(status) +
                ", error=" + error +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}

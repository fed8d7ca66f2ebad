package ru.torteza.hardware.proto.payonline;

import java.util.Arrays;

/**
 * Raw answer of the device: result code and the bytes after it (null when there are none).
 */
public class R {

    private int code;
    private byte[] data;

    public R(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "R{" + "code=" + code + ", data=" + Arrays.toString(data) + '}';
    }
}

package ru.torteza.hardware.device.print.kkm.rpsytem;

/**
 * Ответ устройства: код результата (0..255) и данные после него.
 */
public class R {

    private final int code;
    private final byte[] data;

    public R(int code, byte[] data) {
        this.code = code & 0xFF;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }
}

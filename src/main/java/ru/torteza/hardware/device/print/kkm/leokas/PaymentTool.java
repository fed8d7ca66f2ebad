/*
 * Payment means, each with a fixed numeric code; `LeoKkm` passes `Cash` to `Api.payment`.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

public enum PaymentTool {
    Cash(1),
    Card(2);

    private final int code;

    private PaymentTool(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

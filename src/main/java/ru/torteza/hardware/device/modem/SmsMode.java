/*
 * Message modes, each carrying a numeric code from getCode: Text is 1, PDU is 0.
 */
package ru.torteza.hardware.device.modem;

/**
 * Режим работы с сообщениями
 */

public enum SmsMode { 
    Text(1), PDU(0);
    private int code;
    SmsMode(int code) { 
        this.code = code;
    }
    public int getCode() {
        return code; 
    }
}

/*
 * Wraps one decoded EBDS reply so callers can read status flags without handling raw bytes. Each
 * flag getter goes through bit(), which tests one bit of one data byte. A flash-mode reply makes
 * every flag getter and getBillCode report false or zero, while isFlashDownload reports true.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.util.Arrays;

/**
 * Состояние купюроприемника из ответа EBDS. data - байты Data0..Data5 ответа omnibus, extendedData -
 * расширенные данные купюры (ответ с подтипом 0x02) или номер последнего принятого пакета
 * прошивки (ответ в режиме загрузки), иначе null.
 */
public class EbdsStatus {

    /** Ни один флаг не установлен. */
    public static final EbdsStatus EMPTY = new EbdsStatus(new byte[6], null, false);

    private final byte[] data;
    private final byte[] extendedData;
    private final boolean flashReply;

    /**
     * The arrays are kept as passed, and the getters hand back the same arrays, so changing them
     * later alters this status and its equals and hashCode results.
     */
    EbdsStatus(byte[] data, byte[] extendedData, boolean flashReply) {
        this.data = data;
        this.extendedData = extendedData;
        this.flashReply = flashReply;
    }

    /**
     * Tests bit n of byte b, and a missing byte counts as clear, so short replies never throw. For
     * example, data[1] = 0x14 sets bits 2 and 4, so jammed and cassette attached read true.
     */
    private boolean bit(int b, int n) {
        return !flashReply && data.length > b && (data[b] & (1 << n)) != 0;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getExtendedData() {
        return extendedData;
    }

    public boolean isIdling() {
        return bit(0, 0);
    }

    public boolean isAccepting() {
        return bit(0, 1);
    }

    public boolean isEscrowed() {
        return bit(0, 2);
    }

    public boolean isStacking() {
        return bit(0, 3);
    }

    public boolean isStacked() {
        return bit(0, 4);
    }

    public boolean isReturning() {
        return bit(0, 5);
    }

    public boolean isReturned() {
        return bit(0, 6);
    }

    public boolean isCheated() {
        return bit(1, 0);
    }

    public boolean isRejected() {
        return bit(1, 1);
    }

    public boolean isJammed() {
        return bit(1, 2);
    }

    public boolean isStackerFull() {
        return bit(1, 3);
    }

    public boolean isCassetteAttached() {
        return bit(1, 4);
    }

    public boolean isPaused() {
        return bit(1, 5);
    }

    public boolean isCalibration() {
        return bit(1, 6);
    }

    public boolean isPowerUp() {
        return bit(2, 0);
    }

    public boolean isInvalidCommand() {
        return bit(2, 1);
    }

    public boolean isFailure() {
        return bit(2, 2);
    }

    /**
     * Номер купюры 1..7 из битов 3-5 Data2 (0 - нет купюры).
     */
    public int getBillCode() {
        // The mask follows the shift, which drops sign extension from a negative byte. For
        // example, 0x2C >> 3 = 5, and masking keeps code 5.
        return flashReply || data.length < 3 ? 0 : (data[2] >> 3) & 0x07;
    }

    /**
     * Устройство в режиме загрузки прошивки.
     */
    public boolean isFlashDownload() {
        return flashReply || (data.length > 3 && (data[3] & 0x02) != 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EbdsStatus)) {
            return false;
        }
        EbdsStatus other = (EbdsStatus) obj;
        return flashReply == other.flashReply && Arrays.equals(data, other.data)
                && Arrays.equals(extendedData, other.extendedData);
    }

    @Override
    public int hashCode() {
        // flashReply is left out, and equal objects still get equal hashes because equals requires
        // equal arrays.
        return Arrays.hashCode(data) * 31 + Arrays.hashCode(extendedData);
    }
}

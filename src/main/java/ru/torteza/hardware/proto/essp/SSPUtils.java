package ru.torteza.hardware.proto.essp;

import java.util.ArrayList;
import java.util.List;

/**
 * Number packing used by SSP: multi-byte values are little endian.
 */
public class SSPUtils {

    public static void intToByte4(int value, byte[] data, int offset) {
        intToByte(value, data, offset, 4);
    }

    public static void intToByte(int value, byte[] data, int offset, int count) {
        for (int i = 0; i < count; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Reads the bytes from offset to the end of the array.
     */
    public static int byteToInt(byte[] data, int offset) {
        return byteToInt(data, offset, data.length - offset);
    }

    public static int byteToInt(byte[] data, int offset, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value |= (data[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * The status byte of a reply (0xF0 is OK).
     */
    public static int getError(byte[] res) {
        return res[0] & 0xFF;
    }

    /**
     * offset points at the status byte; it is followed by the number of entries and then, for
     * each, a 2-byte count, a 4-byte value and a 3-letter country code.
     */
    public static List<Payout> convertToPayouts(byte[] res, int offset) {
        int count = res[offset + 1] & 0xFF;
        List<Payout> payouts = new ArrayList<Payout>(count);
        for (int i = 0; i < count; i++) {
            int pos = offset + 2 + i * 9;
            payouts.add(new Payout(byteToInt(res, pos, 2),
                    new Banknote(byteToInt(res, pos + 2, 4), new String(res, pos + 6, 3))));
        }
        return payouts;
    }
}

/*
 * Converts between numbers and byte arrays, with integers in little-endian order and doubles in
 * big-endian order.
 */
package coffee.machine.utils;

public class Converter {
    /**
     * Returns the low 16 bits of num as two bytes, low byte first, so 300 gives {44, 1}.
     */
    public static byte[] toUInt8(int num) {
        byte[] res = new byte[2];
        res[0] = (byte) (num % 256);
        res[1] = (byte) ((num >> 8) % 256);
        return res;
    }

    /**
     * Adding 256 and taking the remainder turns a signed byte into 0 to 255, so {44, 1} gives back
     * 300.
     */
    public static int toUInt16(byte lo, byte hi) {
        return ((hi + 256) % 256) << 8 | ((lo + 256) % 256);
    }

    public static int toUInt32(final byte[] bint) {
        int res = 0;
        for (int i = 0; i < bint.length; i++) {
            // The compound assignment narrows to int, so four bytes with a top byte of 0x80 or
            // more give a negative result.
            res += ((long) bint[i] & 0xffL) << (8 * i);
        }
        return res;
    }

    /**
     * Reads bytes 0 to 7, most significant first, undoing the method below.
     */
    public static double toFloat8(final byte[] bdouble) {
        return Double.longBitsToDouble(((long) bdouble[0] << 56) + ((long) (bdouble[1] & 255) << 48)
                + ((long) (bdouble[2] & 255) << 40) + ((long) (bdouble[3] & 255) << 32)
                + ((long) (bdouble[4] & 255) << 24) + ((bdouble[5] & 255) << 16) + ((bdouble[6] & 255) << 8)
                + ((bdouble[7] & 255) << 0));
    }

    public static byte[] toFloat8(final double value) {
        long longBits = Double.doubleToLongBits(value);
        byte[] res = new byte[8];
        res[7] = (byte) ((longBits) & 0xff);
        res[6] = (byte) ((longBits >>> 8) & 0xff);
        res[5] = (byte) ((longBits >>> 16) & 0xff);
        res[4] = (byte) ((longBits >>> 24) & 0xff);
        res[3] = (byte) ((longBits >>> 32) & 0xff);
        res[2] = (byte) ((longBits >>> 40) & 0xff);
        res[1] = (byte) ((longBits >>> 48) & 0xff);
        res[0] = (byte) ((longBits >>> 56) & 0xff);
        return res;
    }
}

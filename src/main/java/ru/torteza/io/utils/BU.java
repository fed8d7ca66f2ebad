package ru.torteza.io.utils;

import java.util.Collection;
import java.util.Iterator;

/**
 * Byte utils: преобразования байт и чисел, разбор и вывод в hex.
 * <br>
 * Сокращения: c - convert, s - set; s/i - short (2 байта) / int (4 байта);
 * le/be - little/big endian.
 */
public class BU {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * @return байт как число без знака 0..255
     */
    public static int c(final byte b) {
        return b & 0xFF;
    }

    /**
     * @return младший байт числа
     */
    public static byte c(final int i) {
        return (byte) i;
    }

    /**
     * @return 2 байта с позиции start, little endian, без знака
     */
    public static int csle(final byte[] data, final int start) {
        return c(data[start]) | (c(data[start + 1]) << 8);
    }

    /**
     * @return 2 байта с позиции start, big endian, без знака
     */
    public static int csbe(final byte[] data, final int start) {
        return (c(data[start]) << 8) | c(data[start + 1]);
    }

    /**
     * @return 4 байта с позиции start, little endian
     */
    public static int cile(final byte[] data, final int start) {
        return c(data[start]) | (c(data[start + 1]) << 8) | (c(data[start + 2]) << 16) | (c(data[start + 3]) << 24);
    }

    /**
     * Пишет 2 младших байта value в data с позиции start, little endian.
     */
    public static void ssle(final byte[] data, final int start, final int value) {
        data[start] = (byte) value;
        data[start + 1] = (byte) (value >> 8);
    }

    /**
     * Пишет 4 байта value в data с позиции start, little endian.
     */
    public static void sile(final byte[] data, final int start, final int value) {
        for (int i = 0; i < 4; i++) {
            data[start + i] = (byte) (value >> (i * 8));
        }
    }

    /**
     * Пишет 8 байт value в data с позиции start, little endian.
     */
    public static void sile8(final byte[] data, final int start, final long value) {
        for (int i = 0; i < 8; i++) {
            data[start + i] = (byte) (value >> (i * 8));
        }
    }

    public static byte[] convert(final Collection<Byte> list) {
        final byte[] res = new byte[list.size()];
        int i = 0;
        for (Byte b : list) {
            res[i++] = b;
        }
        return res;
    }

    /**
     * @return true, если строка не пуста, чётной длины и состоит из hex-цифр
     */
    public static boolean isHexString(final String s) {
        return s != null && !s.isEmpty() && s.length() % 2 == 0 && s.matches("[0-9A-Fa-f]+");
    }

    /**
     * "0A1b" -> {0x0A, 0x1B}
     */
    public static byte[] convertFromHex(final String s) {
        if (!isHexString(s)) {
            throw new IllegalArgumentException("Not a hex string: " + s);
        }
        final byte[] res = new byte[s.length() / 2];
        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return res;
    }

    /**
     * @return true для печатного символа ASCII (0x20..0x7E)
     */
    public static boolean isStringChar(final char c) {
        return c >= 0x20 && c < 0x7F;
    }

    /**
     * @return например "0x0A"
     */
    public static String toHex(final byte b) {
        return "0x" + HEX[(b >> 4) & 0x0F] + HEX[b & 0x0F];
    }

    /**
     * @return например "0x0A", "0x1F4"
     */
    public static String toHex(final int i) {
        return String.format("0x%02X", i);
    }

    /**
     * @return hex-цифры байт подряд, например "0643"
     */
    public static String toHexString(final byte[] data) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * @return байты в hex через пробел, например "57 20 03"; null - "null"
     */
    public static String toString(final byte[] data) {
        if (data == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * @return байты в hex через пробел; null - "null"
     */
    public static String toString(final Collection<Byte> data) {
        return data == null ? "null" : toString(convert(data));
    }

    /**
     * @return байты в hex через запятую в скобках, например "[0x02, 0x03]" (для наборов байт)
     */
    public static String toStringEx(final Collection<Byte> data) {
        final StringBuilder sb = new StringBuilder("[");
        for (Iterator<Byte> it = data.iterator(); it.hasNext();) {
            sb.append(toHex(it.next()));
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append(']').toString();
    }
}

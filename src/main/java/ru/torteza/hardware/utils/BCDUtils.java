/*
 * Packs a non-negative integer into BCD bytes, two decimal digits per byte, and turns BCD bytes
 * back into a digit string.
 */
package ru.torteza.hardware.utils;

public class BCDUtils {

    public static byte[] convert(int num, int width) {
        if (num < 0) {
            throw new IllegalArgumentException("num");
        }
        if (width < 0 || width > 10) {
            throw new IllegalArgumentException("width");
        }
        // E.g. convert(1234, 2) pads to "1234", splits it into "12" and "34", and parses each pair
        // as hex to get 0x12 and 0x34.
        String data = String.format("%0" + (width * 2) + "d", num);
        byte[] res = new byte[width];
        for (int i = 0; i < width; i++) {
            res[i] = (byte)(Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16) & 0xFF);
        }
        return res;
    }

    public static String bcdToAscii(byte... data){
        if (data == null || data .length == 0)return "";
        String res = "";
        for (byte b:data){
           // Printing each byte as two hex digits restores its decimal digits, so 0x12 gives "12".
           res+= String.format("%02x",b);
        }
        return res;

    }


}

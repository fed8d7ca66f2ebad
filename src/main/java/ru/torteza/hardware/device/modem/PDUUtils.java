/*
 * Converts between text and GSM 7-bit data packed into octets written as hex. encodePDU places
 * each character's bits right after the previous character's seven, so eight characters fill seven
 * octets. decodePDU and decodePDUtoHex reverse this using a carry of leftover high bits: the first
 * returns a UTF-8 string and the second returns each septet as an uppercase hex pair. Null input
 * gives null in all three.
 */
package ru.torteza.hardware.device.modem;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

/**
 * Упаковка и распаковка строк в 7-битной кодировке GSM (PDU)
 * 
 */

public class PDUUtils {

    /**
     * Упаковывает 7-битные символы строки в октеты,
     * отбрасывая неиспользуемый 8-й бит каждого символа.
     *
     * @param str исходная строка
     * @return упакованные данные в виде hex-строки
     */
    public static String encodePDU(String str) {
        if(str==null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); ++i) {
            // t is how many low bits of the next character fill the top of this octet; at t of 8
            // the character already went out in earlier octets. For example, "ab" gives 61, then
            // 0x62>>1 = 31.
            int t = (i % 8) + 1;
            if (t != 8) {
                int c = ((int) str.charAt(i)) >> (i % 8);
                int b = 0;
                if (i < str.length() - 1) {
                    // младшие t бит следующего символа
                    b = (int) str.charAt(i + 1) & ((1 << t) - 1);
                }
                c = (b << (8 - t)) | c;
                sb.append(String.format("%02x", c));
            }
        }
        return sb.toString();
    }

    public static String decodePDU(String str) {
        if(str==null) return null;
        int b = 0;
        int d = 0;
        int bt = 0;
        List<Byte> data = new LinkedList<>();
        for (int i = 0; i < str.length() / 2; ++i) {
            bt = (Integer.parseInt(
                    str.substring(i * 2, i * 2 + 2), 16)) & 0xFF;

            // The low 7-d bits of this octet are shifted past the d carried bits; e.g. "6131"
            // gives 0x61, then (0x31 & 0x3F) << 1 = 0x62, decoding to "ab".
            int c = (bt & ((1 << (7 - d)) - 1)) << d | b;

            // оставшиеся старшие биты переходят в следующий символ
            b = (bt >> (7 - d));

            data.add((byte)c);

            d++;
            if (d == 7) {
                data.add((byte)b);
                d = 0;
                b = 0;
            }
        }

        byte[] res = new byte[data.size()];
        for(int i = 0 ; i < data.size() ; i++) {
            res[i] =data.get(i);
        }
        try {
            return new String(res, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    public static String decodePDUtoHex(String str) {
        if(str==null) return null;
        int b = 0;
        int d = 0;
        int bt = 0;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length() / 2; ++i) {
            bt = (Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16)) & 0xFF;

            int c =  (bt & ((1 << (7 - d)) - 1)) << d | b;

            b = (bt >> (7 - d));
            sb.append(String.format("%02X", c));
            
            d++;
            if (d == 7) {
                sb.append(String.format("%02X", b));
                d = 0;
                b = 0;
            }
        }
        return sb.toString();
    }
    
}

/*
 * Supplies bitmap glyphs for Cyrillic capitals and the codes they print under. getCharCmd wraps
 * the glyph bytes for one code in a six-byte header. convertFrom866 shifts CP866 capitals onto the
 * same code range that getCharCode returns.
 */
package ru.torteza.hardware.device.print.posprinter.drv.ddc;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import ru.torteza.hardware.utils.ByteUtils;

public class FontHelper {

    public static final String rus = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";


    public static byte[] getCharImage(char c) {
        try {
            // The bundle value is space-separated hex, e.g. "1f ff" becomes {0x1f, (byte) 0xff}; a
            // missing bundle or key, or a bad hex token, is caught and returns null.
            String data = ResourceBundle.getBundle("ru.torteza.hardware.device.print.posprinter.drv.ddc.font").getString("" + c);
            List<Byte> res = new LinkedList<Byte>();
            for (String bt : data.split(" ")) {
                byte symbol = (byte) Integer.parseInt(bt, 16);
                res.add(symbol);
            }
            return ByteUtils.convert(res);
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] getCharCmd(char c, int code) {
        byte[] image = getCharImage(c);
        if (image == null) {
            return null;
        }
        byte[] res = new byte[image.length + 6];
        res[0] = 0x1b;
        res[1] = 0x26;
        res[2] = 0x3;
        // Bytes 3 and 4 both carry the low 8 bits of code, so the header names a single code; e.g.
        // code 94 puts 0x5e in both.
        res[3] = (byte) (code & 0xff);
        res[4] = (byte) (code & 0xff);
        res[5] = 0xc;

        System.arraycopy(image, 0, res, 6, image.length);
        return res;
    }

    public static Integer getCharCode(char c) {
        // The code is 94 plus the letter's index in rus after upper-casing: А is 94, Ё is 100, Я
        // is 126. Characters outside rus return null.
        c = Character.toUpperCase(c);
        int pos = rus.indexOf(c);
        if (pos < 0) {
            return null;
        }
        return 94 + pos;
    }

    // Maps CP866 Cyrillic capitals (including Ё) onto the codes returned by getCharCode
    public static byte convertFrom866(byte b) {
        int code = b & 0xff;
        if (code == 0xf0) {
            return (byte) 100;
        } else if ((code >= 0x80) && (code <= 0x85)) {
            return (byte) (code - 34);
        } else if ((code >= 0x86) && (code <= 0x9f)) {
            return (byte) (code - 33);
        }
        return b;
    }

    public static byte[] convertFrom866(byte[] b) {
        if (b == null) {
            return null;
        }
        // Converts the array in place and returns that same array; lowercase CP866 bytes pass
        // through unchanged.
        for (int i = 0; i < b.length; i++) {
            b[i] = convertFrom866(b[i]);
        }
        return b;
    }

}

/*
 * Static helpers that decode little-endian, BCD-pair and BCD date fields from raw device byte
 * arrays, and map error codes to text from a resource bundle.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import ru.torteza.hardware.utils.BCDUtils;

public class ComepayUtil {
    private static SimpleDateFormat dateFormat=new SimpleDateFormat("ddMMyy");
    /**
     * Seconds come first and the year has two digits, matching the order in which parseDateTime
     * joins its digits.
     */
    private static SimpleDateFormat dateTimeFormat=new SimpleDateFormat("ssmmHHddMMyy");

    /**
     * Вернуть текст ошибки по коду ошибки.
     *
     * @param error код ошибки.
     * @return текст ошибки.
     */
    public static String getMessage(int error){
        ResourceBundle b=ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.comepay.messages");
        try{
            // The code is looked up as a decimal string key; a missing key falls back to the
            // "undefined" entry.
            return b.getString(String.format("%d",error));
        }catch(Throwable ex){
            return b.getString("undefined");
        }
    }

    public static int parseShort(byte[] src, int pos) {
        // Little-endian unsigned 16-bit value, so bytes {0x34,0x12} give 0x1234, which is 4660.
        return (src[pos+1]&0xFF)<<8 | src[pos]&0xFF;
    }

    public static int parseBCDShort(byte[] src, int pos) {
        // Big-endian order, so bytes {0x12,0x34} give 0x1234, whose hex digits read 1234.
        return (src[pos]&0xFF)<<8 | src[pos+1]&0xFF;
    }

    public static long parseLong(byte[] src, int sidx, int len) {
        long l=0;
        for(int i=0; i< len;i++){
            // The value is built from the last byte down, making it little-endian; with len 8, a
            // top byte of 0x80 or more gives a negative long.
            l=l<<8 | src[sidx+len-i-1]&0xFF;
        }
        return l;
    }

    public static long parseLong(byte[] src, int sidx) {
        return parseLong(src, sidx, 4);
    }

    public static Date parseDate(byte[] src, int sidx) throws ParseException {
        byte[] data=new byte[3];
        // The byte at sidx is skipped, and the three bytes after it are read as BCD ddMMyy.
        System.arraycopy(src, sidx+1, data, 0, 3);
        return dateFormat.parse(BCDUtils.bcdToAscii(data));
    }

    public static Date parseDateTime(byte[] src, int sidx) throws ParseException {
        byte[] time=new byte[3];
        byte[] date=new byte[3];
        System.arraycopy(src, sidx, time, 0, 3);
        // The time bytes are at sidx..sidx+2 and the date bytes at sidx+4..sidx+6; the byte at
        // sidx+3 is not read.
        System.arraycopy(src, sidx+4, date, 0, 3);
        return dateTimeFormat.parse(BCDUtils.bcdToAscii(time)+BCDUtils.bcdToAscii(date));
    }

}

package ru.torteza.hardware.device.print.kkm.tfa;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.torteza.io.utils.BU;

/**
 * Static helpers for the byte layouts used in TFA packets: dates, TLVs and little-endian numbers.
 */
public class TfaU {
    private TfaU() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Получить дату из пакета данных
     *
     * @param data Данные из ККМ
     * @return дата
     */
    public static Date getDate(byte[] data) {
        // The calendar starts at the current time. With 5 bytes, seconds and milliseconds keep
        // their current values; otherwise only milliseconds do.
        Calendar c = new GregorianCalendar();
        c.set(Calendar.YEAR, 2000 + BU.c(data[0]));
        // Packet months run 1 to 12, while Calendar months are zero-based.
        c.set(Calendar.MONTH, BU.c(data[1]) - 1);
        c.set(Calendar.DATE, BU.c(data[2]));
        // Exactly 5 bytes carry hour and minute. Any other length, at least 3, is read as a date
        // only.
        if (data.length == 5) {
            c.set(Calendar.HOUR_OF_DAY, BU.c(data[3]));
            c.set(Calendar.MINUTE, BU.c(data[4]));
        } else {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
        }
        return c.getTime();
    }

    /**
     * Преобразовать дату в массив байтов
     *
     * @param data Дата
     * @return массив байтов даты и времени
     */
    public static byte[] getDate(Date data) {
        byte[] res = new byte[5];
        Calendar c = new GregorianCalendar();
        c.setTime(data);
        // Stored as years after 2000, so year 2000+N is written as N.
        res[0] = BU.c(c.get(Calendar.YEAR) - 2000);
        res[1] = BU.c(c.get(Calendar.MONTH) + 1);
        res[2] = BU.c(c.get(Calendar.DATE));
        res[3] = BU.c(c.get(Calendar.HOUR_OF_DAY));
        res[4] = BU.c(c.get(Calendar.MINUTE));
        return res;
    }

    /**
     * Сформировать пакет данных для TLV
     *
     * @param tag  Тэг
     * @param data Данные для пакета
     * @return набор байтов
     */
    public static byte[] generateTLV(int tag, byte[] data) {

        int length = 0;
        if (data != null) {
            length = data.length;
        }

        // Two tag bytes and two length bytes, each low byte first, then the value. Null or empty
        // data gives a 4-byte header with length 0.
        byte[] res = new byte[4 + length];

        res[0] = BU.c(tag);
        res[1] = BU.c(tag >> 8);

        res[2] = BU.c(length);
        res[3] = BU.c(length >> 8);
        if (length != 0) {
            System.arraycopy(data, 0, res, 4, data.length);
        }
        return res;
    }

    /**
     * The value is the concatenation of the nested TLVs in list order. The list must not be null,
     * because merge iterates it.
     */
    public static byte[] generateSTLV(int tag, List<byte[]> data) {
        byte[] v = merge(data);

        byte[] res = new byte[4 + v.length];

        res[0] = BU.c(tag);
        res[1] = BU.c(tag >> 8);

        res[2] = BU.c(v.length);
        res[3] = BU.c(v.length >> 8);
        System.arraycopy(v, 0, res, 4, v.length);
        return res;
    }

    /**
     * Конвертировать число в массив байтов переменной длины.
     * Первый элемент - младший
     *
     * @param _src число
     * @return массив байтов. Первый элемент - младший
     */
    public static byte[] generateVLNle(int _src) {
        // Emits bytes from the lowest up and stops once all higher bytes are zero. 0 gives one
        // byte, 0x1234 gives two, and negatives give four.
        List<Byte> r = new ArrayList<Byte>();
        for (int i = 0; i < 4; i++) {
            int k = _src >> (8 * i);
            if ((k == 0) && (i != 0)) {
                break;
            }
            r.add(BU.c(k));
        }
        return BU.convert(r);
    }


    /**
     * Склеить список массив байтов в один
     *
     * @param src Исходный массив
     * @return Результат склейки
     */
    public static byte[] merge(List<byte[]> src) {
        int length = 0;
        for (byte[] value : src) {
            length += value.length;
        }

        byte[] res = new byte[length];
        int totalLenght = 0;
        for (int i = 0; i < src.size(); i++) {
            byte[] d = src.get(i);
            System.arraycopy(d, 0, res, totalLenght, d.length);
            totalLenght += d.length;
        }

        return res;
    }

    /**
     * Конвертировать число в массив байтов переменной длины
     * с нулевым первым байтом, далее - младший первым
     *
     * @param _src Исходное число
     * @return массив байтов: нулевой байт, затем число, младший первым
     */
    public static byte[] generateFVLNle(int _src) {
        // The result is one byte longer than generateVLNle, with a leading 0x00.
        byte[] b = generateVLNle(_src);
        byte[] r = new byte[b.length + 1];
        r[0] = 0x00;
        System.arraycopy(b, 0, r, 1, b.length);
        return r;
    }

    /**
     * Конвертировать дату в UT
     *
     * @param date Дата
     * @return UT
     */
    public static byte[] generateUT(Date date) {
        // Minutes and seconds are zeroed in the default time zone and the division drops
        // milliseconds. The result is epoch seconds at the start of the hour, low byte first.
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long d = c.getTimeInMillis() / 1000;
        byte[] res = new byte[4];
        res[0] = (byte) (d & 0xff);
        res[1] = (byte) ((d >> 8) & 0xff);
        res[2] = (byte) ((d >> 16) & 0xff);
        res[3] = (byte) ((d >> 24) & 0xff);
        return res;
    }

    public static byte[] clle(long l, int size) {
        byte[] res = new byte[size];
        for (int i = 0; i < size; i++) {
            res[i] = (byte) ((l >> (8 * i)) & 0xff);
        }
        return res;
    }

    /**
     * Reads 4 bytes from start as an unsigned value, low byte first. data must hold start+4 bytes.
     */
    public static long cuile(byte[] data, int start) {
        long res = 0;
        for (int i = 0; i < 4; i++) {
            res += ((long) BU.c(data[start + i])) << (i * 8);
        }
        return res;
    }

    /**
     * Two bytes from start, low byte first, with results 0 to 65535 for non-negative byte values.
     */
    public static int cusle(byte[] data, int start) {
        int res = 0;
        res += BU.c(data[start]);
        res += BU.c(data[start + 1]) << 8;
        return res;
    }
}

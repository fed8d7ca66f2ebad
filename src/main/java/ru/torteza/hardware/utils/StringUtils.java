package ru.torteza.hardware.utils;

/**
 * Подгонка строк под поля фиксированной длины.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Строка ровно из len символов: длинная обрезается, короткая дополняется пробелами справа,
     * null дает строку из пробелов.
     */
    public static String getStringByLen(String str, int len) {
        StringBuilder sb = new StringBuilder(str == null ? "" : getStringByMaxLen(str, len));
        while (sb.length() < len) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Строка не длиннее len символов: длинная обрезается, null дает пустую строку.
     */
    public static String getStringByMaxLen(String str, int len) {
        if (str == null) {
            return "";
        }
        return str.length() > len ? str.substring(0, len) : str;
    }
}

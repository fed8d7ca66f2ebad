package ru.torteza.hdw.dev.epp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Класс содержит набор вспомогательных методов для работы с номером карты
 * и данными дорожек
 */
public class CardUtil {
    /**
     * Генерация pan для iso0 формата из полного pan
     * @param pan - номер карты из 16 символов
     * @return "0000" и 12 цифр номера без первых трех и последней
     */
    public static String getPanForIso0(String pan) {
        // Expects exactly 16 characters; any other length is rejected with NullPointerException.
        // The result drops the first three characters and the last one: 16 chars give "0000" plus
        // chars 4 to 15, 16 in all.
        if (pan == null) throw new NullPointerException("Pan");
        if (pan.length() != 16) throw new NullPointerException("Pan length must be 12 symbols");
        return "0000"+pan.substring(3, 15);
    }
    /**
     * Генерация pan для iso1 формата из полного pan
     * @param pan - номер карты из 16 символов
     * @return "0000" и последние 12 цифр номера
     */
    public static String getPanForIso1(String pan) {
        // Expects exactly 16 characters; the result is "0000" followed by the last 12 characters,
        // 16 in all.
        if (pan == null) throw new NullPointerException("Pan");
        if (pan.length() != 16) throw new NullPointerException("Pan length must be 12 symbols");
        return "0000"+pan.substring(4, 16);
    }
    /**
     * Генерация pan для вывода в чек или на экран
     * @return номер, в котором видны только последние 4 цифры
     */
    public static String getPanForDoc(String pan) {
        // Twelve asterisks plus the last 4 characters keep the masked number at 16 characters.
        if (pan == null) throw new NullPointerException("Pan");
        if (pan.length() != 16) throw new NullPointerException("Pan length must be 16 symbols");
        return "************"+pan.substring(12, 16);
    }
    /**
     * Генерация pan для вывода в чек или на экран
     * @return номер, в котором видны первые 6 и последние 4 цифры
     */
    public static String getPan64(String pan) {
        // Keeps the first 6 and last 4 characters with 6 asterisks between them, 16 characters in
        // total.
        if (pan == null) throw new NullPointerException("Pan");
        if (pan.length() != 16) throw new NullPointerException("Pan length must be 16 symbols");
        return pan.substring(0, 6)+"******"+pan.substring(12, 16);
    }
    /**
     * Парсит 1 дорожку и извлекает имя клиента
     * @param track1 - дорожка 1 
     * @return Client - если такое есть, иначе пустая строка
     */
    public static String getClient(String track1) {
        if (track1 == null) throw new NullPointerException("track1");
        // Takes the first run between two '^' made only of word characters, '.', '-' and '/'. A
        // name containing a space does not match, and "" is returned.
        Matcher m = Pattern.compile("\\^((\\w|\\.|-|/)+)\\^").matcher(track1);
        if (m.find()) return m.group(1);
        return "";
    }
}

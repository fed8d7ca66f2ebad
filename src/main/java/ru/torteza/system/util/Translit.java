/*
 * Transliterates character by character: a letter's index in RU selects its replacement in LAT,
 * and anything else passes through.
 */
package ru.torteza.system.util;

/**
 * Транслитерация русского текста латиницей, для устройств без кириллицы.
 */
public class Translit {

    /**
     * RU and LAT are parallel, 33 entries each; changing one without the other shifts every later
     * mapping.
     */
    private static final String RU = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] LAT = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m",
        "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};

    private Translit() {
    }

    /**
     * Заменяет русские буквы латинскими, остальные символы оставляет. Заглавная буква дает
     * заглавную первую букву замены.
     */
    public static String translit(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int i = RU.indexOf(Character.toLowerCase(c));
            if (i < 0) {
                sb.append(c);
            } else if (Character.isUpperCase(c) && !LAT[i].isEmpty()) {
                sb.append(Character.toUpperCase(LAT[i].charAt(0))).append(LAT[i].substring(1));
            } else {
                sb.append(LAT[i]);
            }
        }
        return sb.toString();
    }
}

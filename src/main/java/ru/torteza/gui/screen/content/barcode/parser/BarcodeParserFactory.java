/*
 * Both parsers put values into a LinkedHashMap, so the values keep the order they were read in. A
 * null result means the input could not be used.
 */
package ru.torteza.gui.screen.content.barcode.parser;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.cash.Sum;

/**
 * Разборщики штрих-кодов по имени:
 * <ul>
 * <li>"st" - платёжный код ГОСТ Р 56042: заголовок "ST0001", цифра кодировки, символ-разделитель,
 * затем пары "Имя=Значение" через разделитель; сумма - реквизит "Sum" в копейках;</li>
 * <li>любое другое имя (и null) - вся строка как значение "barcode".</li>
 * </ul>
 */
public class BarcodeParserFactory {

    public static final String ST = "st";
    public static final String PLAIN_KEY = "barcode";

    /**
     * Matching ignores case, so "ST" also selects StParser. Each call returns a new parser
     * instance.
     */
    public static BarcodeParser createParcer(String name) {
        if (ST.equalsIgnoreCase(name)) {
            return new StParser();
        }
        return new PlainParser();
    }

    private static class PlainParser implements BarcodeParser {
        public BarcodeData parce(String data) {
            // Blank input, including a string of only spaces, gives null; otherwise the trimmed
            // string is the only value.
            if (data == null || data.trim().isEmpty()) {
                return null;
            }
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put(PLAIN_KEY, data.trim());
            return new BarcodeData(map, null);
        }
    }

    private static class StParser implements BarcodeParser {
        private static final String HEADER = "ST0001";

        public BarcodeData parce(String data) {
            if (data == null) {
                return null;
            }
            data = data.trim();
            // заголовок, цифра кодировки и разделитель
            if (data.length() < HEADER.length() + 2 || !data.startsWith(HEADER)) {
                return null;
            }
            // The separator is whatever character sits at index 7, e.g. '|' in
            // "ST00012|Name=X|Sum=100".
            char separator = data.charAt(HEADER.length() + 1);
            Map<String, String> map = new LinkedHashMap<String, String>();
            Sum sum = null;
            // Pattern.quote keeps separators such as '|' or '.' from acting as regex operators.
            for (String part : data.substring(HEADER.length() + 2).split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
                int eq = part.indexOf('=');
                // Parts with no '=' or with an empty name are skipped. Only the first '=' splits,
                // so a value may contain '='. A duplicate name keeps its last value.
                if (eq <= 0) {
                    continue;
                }
                String key = part.substring(0, eq);
                String value = part.substring(eq + 1);
                map.put(key, value);
                if ("Sum".equalsIgnoreCase(key)) {
                    try {
                        // One non-integer Sum rejects the whole code. "ST00012|Name=X|Sum=100"
                        // gives the map {Name=X, Sum=100} and new Sum(100).
                        sum = new Sum(Integer.parseInt(value.trim()));
                    } catch (NumberFormatException ex) {
                        return null;
                    }
                }
            }
            // If no part gives a name=value pair, the result is null.
            return map.isEmpty() ? null : new BarcodeData(map, sum);
        }
    }
}

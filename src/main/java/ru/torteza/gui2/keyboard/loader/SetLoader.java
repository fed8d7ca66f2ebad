package ru.torteza.gui2.keyboard.loader;

import i18n.B;

/**
 * Наборы символов буквенной клавиатуры. Набор name - строка символов сообщения
 * "Keyboard.set.&lt;name&gt;" (по порядку клавиш, строка за строкой), его подпись -
 * "Keyboard.set.&lt;name&gt;.title".
 */
public class SetLoader {

    private static final String PREFIX = "Keyboard.set.";
    private static final String NO_MESSAGE = "message, id=";

    /**
     * Символы набора; null, если набора нет.
     */
    public String getSet(String name) {
        return get(PREFIX + name);
    }

    /**
     * Подпись клавиши набора; имя набора, если подписи нет.
     */
    public String getTitle(String name) {
        String title = get(PREFIX + name + ".title");
        return title == null ? name : title;
    }

    private String get(String key) {
        String value = B.get(key);
        if (value == null || value.startsWith(NO_MESSAGE)) {
            return null;
        }
        return value;
    }
}

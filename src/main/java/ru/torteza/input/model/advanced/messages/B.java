package ru.torteza.input.model.advanced.messages;

import java.util.Locale;
import java.util.ResourceBundle;

import i18n.FileControl;

/**
 * Сообщения модели ввода: пакет "input" (input[_язык].properties) в папке сообщений
 * программы (i18n.B.message), на языке, заданном setLocale. Нет ключа - "message, id=" и ключ.
 */
public class B {

    private static volatile Locale locale = Locale.getDefault();

    public static void setLocale(Locale locale) {
        B.locale = locale != null ? locale : Locale.getDefault();
    }

    public static String get(String key) {
        try {
            return ResourceBundle.getBundle("i18n.input", locale, new FileControl(i18n.B.message)).getString(key);
        } catch (Throwable ex) {
            return "message, id=" + key;
        }
    }
}

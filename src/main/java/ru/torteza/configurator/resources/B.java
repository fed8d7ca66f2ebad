/*
 * Looks up localized text by key; any failure, such as a missing key or bundle, returns "message,
 * id=" plus the key instead of throwing.
 */
package ru.torteza.configurator.resources;

import java.util.ResourceBundle;

/**
 * Тексты конфигуратора: ru/torteza/configurator/resources/messages*.properties
 */
public class B {

    public static String get(String key) {
        try {
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.messages").getString(key);
        } catch (Throwable th) {
            return "message, id=" + key;
        }
    }
}

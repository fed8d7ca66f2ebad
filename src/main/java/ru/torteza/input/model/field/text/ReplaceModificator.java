/*
 * Applies regular-expression replacements in a fixed order, each to the result of the one before;
 * a null value passes through unchanged.
 */
package ru.torteza.input.model.field.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Замены по регулярным выражениям (regex -> replacement), по порядку.
 */
public class ReplaceModificator implements Modificator {

    public static final long serialVersionUID = 0L;

    private final LinkedHashMap<String, String> replaces;

    public ReplaceModificator(Map<String, String> replaces) {
        // Copying into a LinkedHashMap keeps the caller's iteration order and is not affected by
        // later changes to the passed map.
        this.replaces = new LinkedHashMap<String, String>(replaces);
    }

    @Override
    public String modify(String value) {
        if (value == null) {
            return null;
        }
        String result = value;
        for (Map.Entry<String, String> e : replaces.entrySet()) {
            // Order matters: with a -> b then b -> c, the value "a" ends as "c".
            result = result.replaceAll(e.getKey(), e.getValue());
        }
        return result;
    }

    @Override
    public String toString() {
        return "ReplaceModificator{" + replaces + '}';
    }
}

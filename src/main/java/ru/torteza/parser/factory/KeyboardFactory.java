/*
 * Builds a Keyboard from the attributes of a field element: a digital keyboard with an optional
 * extra key, or an any-type keyboard with its sets, letter case, case switching and default set.
 */
package ru.torteza.parser.factory;

import java.util.Arrays;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;

/**
 * Клавиатура поля из атрибутов его элемента: keyboard ("digital" или "any", по умолчанию any),
 * keyboard-sets (наборы через запятую), keyboard-case ("lower"/"upper"), keyboard-case-switch,
 * keyboard-default-set; у цифровой - keyboard-key (дополнительная клавиша, например ".").
 */
public final class KeyboardFactory {

    private KeyboardFactory() {
    }

    public static Keyboard createUni(Element root) {
        String type = root.getAttribute("keyboard");
        // Compared ignoring case; any other value, or none, leads to the any-type keyboard.
        if ("digital".equalsIgnoreCase(type)) {
            String key = root.getAttribute("keyboard-key");
            // Only the first character is kept, so keyboard-key=".," gives '.'.
            return key.isEmpty() ? new Keyboard(KeyboardType.Digital) : new Keyboard(KeyboardType.Digital, key.charAt(0));
        }
        String sets = root.getAttribute("keyboard-sets");
        String kcase = root.getAttribute("keyboard-case");
        String defSet = root.getAttribute("keyboard-default-set");
        // Sets split on commas with surrounding spaces dropped, so "lat , cyr" gives [lat, cyr];
        // case is Lower unless keyboard-case is "upper".
        return new Keyboard(KeyboardType.Any,
                sets.isEmpty() ? null : Arrays.asList(sets.split("\\s*,\\s*")),
                "upper".equalsIgnoreCase(kcase) ? KeyboardCase.Upper : KeyboardCase.Lower,
                Boolean.parseBoolean(root.getAttribute("keyboard-case-switch")),
                defSet.isEmpty() ? null : defSet);
    }
}

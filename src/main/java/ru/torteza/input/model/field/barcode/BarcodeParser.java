/*
 * Turns a scanned barcode into named elements using a regular expression whose capture groups are
 * paired with keys by position.
 */
package ru.torteza.input.model.field.barcode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torteza.input.model.InputElement;

/**
 * Разбор штрихкода регулярным выражением: группа i выражения дает значение ключа keys[i-1].
 */
public class BarcodeParser implements Serializable {

    public static final long serialVersionUID = 0L;

    private final String regex;
    private final List<String> keys;

    public BarcodeParser(String regex, List<String> keys) {
        this.regex = regex;
        this.keys = keys;
    }

    public BarcodeData parse(String barcode) throws BarcodeException {
        if (barcode == null) {
            throw new BarcodeException("Barcode is null");
        }
        // The pattern is compiled on every call. Surrounding whitespace is trimmed, and then the
        // whole string must match.
        Matcher m = Pattern.compile(regex).matcher(barcode.trim());
        if (!m.matches()) {
            throw new BarcodeException("Barcode does not match " + regex);
        }
        List<InputElement> elements = new ArrayList<InputElement>();
        // Keys and groups are paired until either runs out. With keys [a, b, c] and two groups,
        // only a and b get elements, and an optional group that did not match gives a null value.
        // Each key is passed as both the first and the second argument.
        for (int i = 0; i < keys.size() && i < m.groupCount(); i++) {
            elements.add(new InputElement(keys.get(i), keys.get(i), m.group(i + 1)));
        }
        return new BarcodeData(elements);
    }
}

package ru.torteza.input.model.field.text;

import java.io.Serializable;
import java.util.Map;

/**
 * Форматирует значение по маске: каждый '*' маски занимает следующий символ значения, прочие
 * символы маски выводятся как есть. Маска берется из masks по первому выражению, с которым
 * совпадает значение, иначе defaultMask; без маски значение выводится как есть.
 * Незаполненные позиции дополняются padding; с byStep маска выводится только до последнего
 * введенного символа. Символы сверх маски дописываются в конец.
 */
public class RegexFormatter implements Formatter, Serializable {

    public static final long serialVersionUID = 0L;

    private String defaultMask;
    private Map<String, String> masks;
    private char padding = '_';
    private boolean byStep;

    @Override
    public String format(String value) {
        if (value == null) {
            value = "";
        }
        String mask = defaultMask;
        if (masks != null) {
            for (Map.Entry<String, String> e : masks.entrySet()) {
                if (value.matches(e.getKey())) {
                    mask = e.getValue();
                    break;
                }
            }
        }
        return applyMask(mask, value, padding, byStep);
    }

    static String applyMask(String mask, String value, char padding, boolean byStep) {
        if (mask == null) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        for (int i = 0; i < mask.length(); i++) {
            char m = mask.charAt(i);
            if (byStep && pos >= value.length()) {
                break;
            }
            if (m == '*') {
                sb.append(pos < value.length() ? value.charAt(pos) : padding);
                pos++;
            } else {
                sb.append(m);
            }
        }
        if (pos < value.length()) {
            sb.append(value.substring(pos));
        }
        return sb.toString();
    }

    public String getDefaultMask() {
        return defaultMask;
    }

    public void setDefaultMask(String defaultMask) {
        this.defaultMask = defaultMask;
    }

    public Map<String, String> getMasks() {
        return masks;
    }

    public void setMasks(Map<String, String> masks) {
        this.masks = masks;
    }

    public char getPadding() {
        return padding;
    }

    public void setPadding(char padding) {
        this.padding = padding;
    }

    public boolean isByStep() {
        return byStep;
    }

    public void setByStep(boolean byStep) {
        this.byStep = byStep;
    }

    @Override
    public String toString() {
        return "RegexFormatter{defaultMask=" + defaultMask + ", masks=" + masks + '}';
    }
}

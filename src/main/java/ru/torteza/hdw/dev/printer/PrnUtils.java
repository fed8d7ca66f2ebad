/*
 * Builds the list of template tag strings that printers accept, with one entry per Tags constant,
 * in the enum's declaration order.
 */
package ru.torteza.hdw.dev.printer;

import ru.torteza.hardware.device.print.Tags;

/**
 * Разметка шаблонов печати.
 */
public class PrnUtils {

    private PrnUtils() {
    }

    /**
     * Теги шаблонов (Tags), которые принтеры понимают.
     */
    public static String[] getSupportedTags() {
        Tags[] tags = Tags.values();
        String[] res = new String[tags.length];
        for (int i = 0; i < tags.length; i++) {
            // Each entry is the tag's string form from getString, not the constant's name.
            res[i] = tags[i].getString();
        }
        return res;
    }
}

/*
 * Replaces each Unicode category C character, such as control characters, with '?', passing null
 * through.
 */
package ru.torteza.hardware.device.print.kkm;

public class KKMUtil {
    public static String escape(final String s) {
        return s == null ? null : s.replaceAll("\\p{C}", "?");
    }
}

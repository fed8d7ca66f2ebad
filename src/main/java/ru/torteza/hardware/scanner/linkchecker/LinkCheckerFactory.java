/*
 * Chooses a LinkChecker at runtime: VoidLinkChecker when java.version starts with "1.6",
 * NioLinkChecker otherwise.
 */
package ru.torteza.hardware.scanner.linkchecker;

public class LinkCheckerFactory {
    public static LinkChecker create() {
        if (System.getProperty("java.version").startsWith("1.6")) {
            return new VoidLinkChecker();
        } else {
            return new NioLinkChecker();
        }
    }
}

/*
 * Declares a single lookup that maps a port path string to another path string.
 */
package ru.torteza.hardware.scanner.linkchecker;

public interface LinkChecker {
    String getLink(String port);
}

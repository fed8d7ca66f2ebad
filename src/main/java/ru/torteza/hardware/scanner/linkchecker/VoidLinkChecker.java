/*
 * Returns the port itself when it starts with /dev/serial, otherwise null.
 */
package ru.torteza.hardware.scanner.linkchecker;

public class VoidLinkChecker implements LinkChecker {
	@Override
	public String getLink(String port) {
		if (port.startsWith("/dev/serial")) {
			return port;
		}
		return null;
	}
}

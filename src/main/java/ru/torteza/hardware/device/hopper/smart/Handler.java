/*
 * Single-action contract: process() runs one step and may fail with IOException.
 */
package ru.torteza.hardware.device.hopper.smart;

import java.io.IOException;

public interface Handler {
	void process() throws IOException;
}

/*
 * Declares a device that reports status, sells goods by type and checks stock.
 */
package ru.torteza.hardware.device.watchdog;

import java.io.IOException;

public interface Dispenser {

	Result getStatus() throws IOException;

	Result sellGood(int type) throws IOException;

	boolean hasGood(int type) throws IOException;
}

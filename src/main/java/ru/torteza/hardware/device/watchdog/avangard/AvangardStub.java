/*
 * Stands in for the device without any port: every call reports success, with status and sale
 * results of 0 and goods always present.
 */
package ru.torteza.hardware.device.watchdog.avangard;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.hardware.device.watchdog.Dispenser;
import ru.torteza.hardware.device.watchdog.Result;

public class AvangardStub extends BaseWatchDog implements Dispenser {

	public AvangardStub() {}

	/**
	 * Does nothing, so callers see the reset as done.
	 */
	@Override
	public void resetModem() throws IOException {
	}

	@Override
	public DeviceInfo getInfo() {
		return new DeviceInfo(DeviceType.Avangard);
	}

	@Override
	public Result getStatus() throws IOException {
		return new Result(0);
	}

	@Override
	public boolean hasGood(int section) throws IOException {
		return true;
	}

	@Override
	public Result sellGood(int section) throws IOException {
		return new Result(0);
	}
}

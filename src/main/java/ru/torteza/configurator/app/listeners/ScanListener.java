/*
 * Starts a hardware scan limited to one fixed device class. The class is set on the shared scan
 * listener, and that listener is then run with the same event.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.hardware.device.DeviceClass;

public class ScanListener implements ActionListener {
	private DeviceClass deviceClass;
	private ScanAllHardwareListener listener;

	public ScanListener(DeviceClass deviceClass, ScanAllHardwareListener listener) {
		this.deviceClass = deviceClass;
		this.listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// init must come first, because actionPerformed scans whatever classes the last init call
		// stored.
		listener.init(deviceClass);
		listener.actionPerformed(e);
	}
}

/*
 * Opens the port configuration dialog for one fixed device class. When the action fires, the
 * serial port that the initializator holds for that class is loaded into the shared port
 * configurator, and the configurator is then shown.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.serial.PortConfigurator;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.io.serial.SerialPort;

public class PortDetailsListener implements ActionListener {
	private DeviceClass deviceClass;
	private LazyInitializator initializator;

	public PortDetailsListener(DeviceClass deviceClass, LazyInitializator initializator) {
		this.deviceClass = deviceClass;
		this.initializator = initializator;

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		SerialPort sp = initializator.getSerialPort(deviceClass);
		// If the initializator has no port for this class, the click does nothing.
		if (sp != null) {
			PortConfigurator pc = initializator.getPortConfigurator();
			pc.init(sp);
			pc.setVisible(true);
		}
	}
}

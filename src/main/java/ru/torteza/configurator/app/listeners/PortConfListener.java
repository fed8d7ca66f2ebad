package ru.torteza.configurator.app.listeners;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.serial.PortConfiguratorListener;
import ru.torteza.io.serial.SerialPort;

public class PortConfListener implements PortConfiguratorListener {
	private LazyInitializator initializator;

	public PortConfListener(LazyInitializator initializator) {
		this.initializator = initializator;
	}

	/**
	 * Stores the configured port under its name, replacing any earlier port with the same name,
	 * marks the configuration modified so the change is saved, then refreshes the GUI so it shows
	 * the new settings.
	 */
	@Override
	public void onResult(SerialPort port) {
		initializator.getPorts().put(port.getName(), port);
		initializator.setModifyState(true);
		initializator.updateGui();
	}
}

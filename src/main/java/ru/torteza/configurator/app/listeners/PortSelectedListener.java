/*
 * Records the port name the user picked for one device class in the initializator's device-to-port
 * map, then refreshes the GUI.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceClass;

public class PortSelectedListener implements ItemListener {
	private DeviceClass deviceClass;
	private LazyInitializator initializator;

	public PortSelectedListener(DeviceClass deviceClass, LazyInitializator initializator) {
		this.deviceClass = deviceClass;
		this.initializator = initializator;
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		// A combo box fires DESELECTED for the old item as well as SELECTED for the new one, so
		// only SELECTED is handled. A null event is ignored.
		if (event != null && event.getStateChange() == ItemEvent.SELECTED) {
			ComboBoxItem cbi = (ComboBoxItem) event.getItem();
			// The item's payload is expected to be the port name as a String.
			String portName = (String) cbi.getObject();
			initializator.getDevicePorts().put(deviceClass, portName);
			initializator.updateGui();
		}
	}

}

/*
 * Reacts to a new proximity reader type being chosen. The type is stored for the device class in
 * the initializator, the proximity panel's controls are switched to suit that type, and the GUI is
 * refreshed.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.ProximityPanel;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;

public class ProximityTypeSelectedListener implements ItemListener {
	private LazyInitializator initializator;
	private DeviceClass deviceClass;
	private ProximityPanel proximityPanel;

	public ProximityTypeSelectedListener(LazyInitializator initializator, DeviceClass deviceClass, ProximityPanel proximityPanel) {
		this.deviceClass = deviceClass;
		this.initializator = initializator;
		this.proximityPanel = proximityPanel;
	}
	
	@Override
	public void itemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			// The item's object may be null. It is stored as it is, and the branches below handle
			// it.
			DeviceType dt = (DeviceType) ((ComboBoxItem) evt.getItem()).getObject();
			initializator.getDeviceTypes().put(deviceClass, dt);
			// With no type, the Mppk path fields are hidden and the scan and port controls are
			// enabled. The test and port-configuration buttons keep whatever state they already
			// had.
			if (dt == null) {
				proximityPanel.setMppkPathElementsVisible(false);
				proximityPanel.getScanReaderButton().setEnabled(true);
				proximityPanel.getScanPortsButton().setEnabled(true);
				proximityPanel.getPortsComboBox().setEnabled(true);
			} else if (dt == DeviceType.RosanProximityReader) {
				proximityPanel.setMppkPathElementsVisible(true);
				proximityPanel.getScanReaderButton().setEnabled(false);
				proximityPanel.getTestButton().setEnabled(false);
				proximityPanel.getPortConfButton().setEnabled(false);
				proximityPanel.getScanPortsButton().setEnabled(false);
				proximityPanel.getPortsComboBox().setEnabled(false);
			} else {
				proximityPanel.setMppkPathElementsVisible(false);
				proximityPanel.getScanReaderButton().setEnabled(true);
				proximityPanel.getTestButton().setEnabled(true);
				proximityPanel.getPortConfButton().setEnabled(true);
				proximityPanel.getScanPortsButton().setEnabled(true);
				proximityPanel.getPortsComboBox().setEnabled(true);
			}
			initializator.updateGui();
		}
	}

}

/*
 * Opens the port configuration dialog for the printer device class that is selected in the type
 * combo box. The class is read from the selection at click time, not fixed at construction.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.serial.PortConfigurator;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.io.serial.SerialPort;

public class PrinterPortDetailsListener implements ActionListener {
	private LazyInitializator initializator;
	private JComboBox typeComboBox;

	public PrinterPortDetailsListener(JComboBox typeComboBox, LazyInitializator initializator) {
		this.typeComboBox = typeComboBox;
		this.initializator = initializator;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ComboBoxItem cbi = (ComboBoxItem) typeComboBox.getSelectedItem();
		// No selection, or an item with no device class, leaves the dialog closed. A class with no
		// known serial port does the same.
		if (cbi != null && cbi.getObject() != null) {
			SerialPort sp = initializator.getSerialPort((DeviceClass) cbi.getObject());
			if (sp != null) {
				PortConfigurator pc = initializator.getPortConfigurator();
				pc.init(sp);
				pc.setVisible(true);
			}
		}
	}
}

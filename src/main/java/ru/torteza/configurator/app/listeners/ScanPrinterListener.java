/*
 * Starts a printer scan for the class chosen in the printer panel's type combo box, by setting
 * those classes on the shared scan listener and running it.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.print.PrinterPanel;
import ru.torteza.hardware.device.DeviceClass;

public class ScanPrinterListener implements ActionListener {
	private PrinterPanel printerPanel;
	private ScanAllHardwareListener listener;

	public ScanPrinterListener(PrinterPanel printerPanel, ScanAllHardwareListener listener) {
		this.printerPanel = printerPanel;
		this.listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		ComboBoxItem cbi = (ComboBoxItem) printerPanel.getTypeComboBox().getSelectedItem();
		// With nothing selected, no scan starts.
		if (cbi != null) {
			DeviceClass deviceClass = (DeviceClass) cbi.getObject();
			// Fiscal and POS printers are each scanned alone. Any other item, including one whose
			// object is null, scans for both printer classes.
			if (deviceClass == DeviceClass.FiscalPrinter) {
				listener.init(DeviceClass.FiscalPrinter);
			} else if (deviceClass == DeviceClass.PosPrinter) {
				listener.init(DeviceClass.PosPrinter);
			} else {
				listener.init(DeviceClass.FiscalPrinter, DeviceClass.PosPrinter);
			}
			listener.actionPerformed(e);
		}
	}

}

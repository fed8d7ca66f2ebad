/*
 * Sets a fiscal printer to its default values when the action fires. The device class selected in
 * the printer panel decides what happens. For the fiscal printer class, a printer is built from
 * the type and serial port stored in the LazyInitializator and the panel's printer mode checkbox,
 * and the resulting Kkm is handed to a Task. The task opens the device, applies the defaults and
 * closes it, then reports success or failure through onResult.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.application.kkm.SimpleKkmControl;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.print.PrinterPanel;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.kkm.Kkm;
import ru.torteza.io.serial.SerialPort;

public class InitKkmListener implements ActionListener {

    private LazyInitializator initializator;
    private TaskExecutor executor;
    private PrinterPanel panel;

    public InitKkmListener (LazyInitializator initializator, TaskExecutor executor, PrinterPanel panel) {
        this.initializator = initializator;
        this.executor = executor;
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        ComboBoxItem cbi = (ComboBoxItem) panel.getTypeComboBox().getSelectedItem();
        DeviceClass cl = (DeviceClass) cbi.getObject();
        // A null entry, or any class other than FiscalPrinter, does nothing.
        if (cl==null) return;
        if (cl==DeviceClass.FiscalPrinter) {
            DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.FiscalPrinter);
            SerialPort sp = initializator.getSerialPort(DeviceClass.FiscalPrinter);
            Printer prn = PrinterFactory.createFiscalPrinterInstance(dt, sp,
                    panel.getFiscalPrinterPanel().getPrinterModeCheckBox().isSelected(), null, new SimpleKkmControl());
            // A null or non-Kkm result from the factory shows an error at once, and no task is
            // run.
            if (prn==null || !(prn instanceof Kkm)) {
                initializator.getDialog(B.get("listener.printer.kkm.error"), true);
            } else {
                executor.execute(new KkmInitTask((Kkm) prn));
            }
        }
    }

    private class KkmInitTask extends Task {

        private Kkm kkm;

        public KkmInitTask(Kkm kkm) {
            this.kkm = kkm;
        }

        public Object execute() {
            try {
                kkm.open();
                kkm.setDefaultValues();
                return null;
            } catch (Exception e) {
                // The exception is returned rather than thrown so that onResult can report it;
                // null means success.
                return e;
            } finally {
                // The device is closed after both success and failure.
                kkm.close();
            }
        }

        @Override
        public void onResult(Object object) {
            if (object==null) {
              initializator.getDialog(B.get("listener.kkm.exec-init.succsess"), true);
            } else {
                // The failure message ends with the returned exception's string form.
                initializator.getDialog(B.get("listener.kkm.exec-init.fail") + object, true);
            }
        }
    }
}

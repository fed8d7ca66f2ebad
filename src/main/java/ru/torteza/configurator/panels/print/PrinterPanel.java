/*
 * Places a device-type combo box above an embedded FiscalPrinterPanel in a BorderLayout. Callers
 * fill the type list and reach the fiscal settings through getFiscalPrinterPanel. No listener is
 * attached here, so the fiscal panel stays shown whichever type is selected.
 */
package ru.torteza.configurator.panels.print;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import ru.torteza.configurator.elements.ComboBoxItem;

/**
 * Принтер: выбор класса устройства (ККМ или чековый принтер) и настройки ККМ.
 */
public class PrinterPanel extends JPanel {

    private JComboBox<ComboBoxItem> typeComboBox;
    private FiscalPrinterPanel fiscalPrinterPanel;

    public PrinterPanel() {
        setLayout(new BorderLayout(5, 5));
        typeComboBox = new JComboBox<ComboBoxItem>();
        typeComboBox.setFont(new Font("Tahoma", Font.PLAIN, 15));
        fiscalPrinterPanel = new FiscalPrinterPanel();
        add(typeComboBox, BorderLayout.NORTH);
        add(fiscalPrinterPanel, BorderLayout.CENTER);
    }

    public JComboBox<ComboBoxItem> getTypeComboBox() {
        return typeComboBox;
    }

    public FiscalPrinterPanel getFiscalPrinterPanel() {
        return fiscalPrinterPanel;
    }
}

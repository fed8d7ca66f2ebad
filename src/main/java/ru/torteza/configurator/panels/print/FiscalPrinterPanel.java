/*
 * Builds a two-column form of six rows, each a localized caption beside one control: a presenter
 * combo box, four text fields and a printer-mode check box. The constructor only lays out the
 * controls. Callers fill the combo box and read or write every value through the getters, so the
 * panel keeps no settings of its own.
 */
package ru.torteza.configurator.panels.print;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.resources.B;

/**
 * Настройки ККМ: презентер, прогон, ширина печати, пароли, режим принтера.
 */
public class FiscalPrinterPanel extends JPanel {

    private JComboBox<ComboBoxItem> presenterComboBox;
    private JTextField scrollTextField;
    private JTextField printWidthTextField;
    private JTextField adminPasswordTextField;
    private JTextField operPasswordTextField;
    private JCheckBox printerModeCheckBox;

    public FiscalPrinterPanel() {
        initComponents();
    }

    public JComboBox<ComboBoxItem> getPresenterComboBox() {
        return presenterComboBox;
    }

    public JTextField getScrollTextField() {
        return scrollTextField;
    }

    public JTextField getPrintWidthTextField() {
        return printWidthTextField;
    }

    public JTextField getAdminPasswordTextField() {
        return adminPasswordTextField;
    }

    public JTextField getOperPasswordTextField() {
        return operPasswordTextField;
    }

    public JCheckBox getPrinterModeCheckBox() {
        return printerModeCheckBox;
    }

    private void initComponents() {
        Font font = new Font("Tahoma", Font.PLAIN, 15);
        setLayout(new GridLayout(0, 2, 5, 5));
        presenterComboBox = new JComboBox<ComboBoxItem>();
        scrollTextField = new JTextField();
        printWidthTextField = new JTextField();
        adminPasswordTextField = new JTextField();
        operPasswordTextField = new JTextField();
        printerModeCheckBox = new JCheckBox();
        // titles and fields are parallel arrays, and entry i of each makes row i, so both need the
        // same order and length. The loop is bounded by titles.length: an extra field would never
        // be added, and a missing one throws ArrayIndexOutOfBoundsException.
        String[] titles = {B.get("FiscalPrinterPanel.presenter"), B.get("FiscalPrinterPanel.scroll"), B.get("FiscalPrinterPanel.width"),
            B.get("FiscalPrinterPanel.admin-password"), B.get("FiscalPrinterPanel.oper-password"), B.get("FiscalPrinterPanel.printer-mode")};
        javax.swing.JComponent[] fields = {presenterComboBox, scrollTextField, printWidthTextField, adminPasswordTextField, operPasswordTextField, printerModeCheckBox};
        // Each pass adds the caption and then its control, which puts them side by side in the
        // two-column grid.
        for (int i = 0; i < titles.length; i++) {
            JLabel label = new JLabel(titles[i]);
            label.setFont(font);
            fields[i].setFont(font);
            add(label);
            add(fields[i]);
        }
    }
}

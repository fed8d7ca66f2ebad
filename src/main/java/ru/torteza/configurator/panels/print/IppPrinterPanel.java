/*
 * Shows two labelled combo boxes, one for printers and one for fonts, in a two-column grid.
 * Callers load the items through the getters. setDefaultPrinter picks a printer by the object each
 * item wraps, not by its display text.
 */
package ru.torteza.configurator.panels.print;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.resources.B;

/**
 * Принтер ОС: выбор принтера и шрифта.
 */
public class IppPrinterPanel extends JPanel {

    private JComboBox<ComboBoxItem> printersComboBox;
    private JComboBox<ComboBoxItem> fontsComboBox;

    public IppPrinterPanel() {
        initComponents();
    }

    public JComboBox<ComboBoxItem> getPrintersComboBox() {
        return printersComboBox;
    }

    public JComboBox<ComboBoxItem> getFontsComboBox() {
        return fontsComboBox;
    }

    /**
     * Выбирает принтер с этим именем, если он есть в списке
     */
    public void setDefaultPrinter(String name) {
        ComboBoxModel<ComboBoxItem> model = printersComboBox.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            // The first item whose wrapped object equals the name is selected and the scan stops.
            // If nothing matches, the current selection stays as it was. Once the list has items,
            // the name must not be null.
            if (name.equals(model.getElementAt(i).getObject())) {
                printersComboBox.setSelectedIndex(i);
                return;
            }
        }
    }

    private void initComponents() {
        Font font = new Font("Tahoma", Font.PLAIN, 15);
        setLayout(new GridLayout(0, 2, 5, 5));
        printersComboBox = new JComboBox<ComboBoxItem>();
        printersComboBox.setFont(font);
        fontsComboBox = new JComboBox<ComboBoxItem>();
        fontsComboBox.setFont(font);
        JLabel printerLabel = new JLabel(B.get("IppPrinterPanel.printer"));
        printerLabel.setFont(font);
        JLabel fontLabel = new JLabel(B.get("IppPrinterPanel.font"));
        fontLabel.setFont(font);
        add(printerLabel);
        add(printersComboBox);
        add(fontLabel);
        add(fontsComboBox);
    }
}

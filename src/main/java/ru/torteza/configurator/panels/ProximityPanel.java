/*
 * Lays out a two-column grid of the port caption and combo box, four port and reader buttons, and
 * a path caption, text field and chooser button, all in one font. The path row is hidden when the
 * panel is built. The panel adds no items and no actions, so callers wire every control through
 * its getter. They call setMppkPathElementsVisible to reveal the path row when it applies.
 */
package ru.torteza.configurator.panels;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.resources.B;

/**
 * Бесконтактный считыватель: порт, поиск, проверка, настройка порта и путь МППК (папка).
 */
public class ProximityPanel extends JPanel {

    private JComboBox<ComboBoxItem> portsComboBox;
    private JButton scanReaderButton;
    private JButton scanPortsButton;
    private JButton testButton;
    private JButton portConfButton;
    private JLabel mppkPathLabel;
    private JTextField mppkPathTextField;
    private JButton mppkPathButton;

    public ProximityPanel() {
        Font font = new Font("Tahoma", Font.PLAIN, 15);
        // Zero rows means GridLayout adds rows as components arrive. The nine components fill
        // cells two per row: port caption with port combo box, the two scan buttons, test with
        // port settings, path caption with path field, then the chooser button alone.
        setLayout(new GridLayout(0, 2, 5, 5));
        portsComboBox = new JComboBox<ComboBoxItem>();
        scanReaderButton = new JButton(B.get("ProximityPanel.scan-reader"));
        scanPortsButton = new JButton(B.get("ProximityPanel.scan-ports"));
        testButton = new JButton(B.get("ProximityPanel.test"));
        portConfButton = new JButton(B.get("ProximityPanel.port-conf"));
        mppkPathLabel = new JLabel(B.get("ProximityPanel.mppk"));
        mppkPathTextField = new JTextField();
        mppkPathButton = new JButton(B.get("ProximityPanel.mppk.choose"));
        JLabel portLabel = new JLabel(B.get("ProximityPanel.port"));
        // The array order is the grid order, so reordering entries moves controls between cells
        // and breaks the caption-beside-control pairs.
        javax.swing.JComponent[] all = {portLabel, portsComboBox, scanReaderButton, scanPortsButton, testButton, portConfButton, mppkPathLabel, mppkPathTextField, mppkPathButton};
        for (javax.swing.JComponent c : all) {
            c.setFont(font);
            add(c);
        }
        // The path row starts hidden; it appears only after setMppkPathElementsVisible(true).
        setMppkPathElementsVisible(false);
    }

    /**
     * Switches the caption, field and chooser button together, so the path row is never shown in
     * part.
     */
    public void setMppkPathElementsVisible(boolean visible) {
        mppkPathLabel.setVisible(visible);
        mppkPathTextField.setVisible(visible);
        mppkPathButton.setVisible(visible);
    }

    public JComboBox<ComboBoxItem> getPortsComboBox() {
        return portsComboBox;
    }

    public JButton getScanReaderButton() {
        return scanReaderButton;
    }

    public JButton getScanPortsButton() {
        return scanPortsButton;
    }

    public JButton getTestButton() {
        return testButton;
    }

    public JButton getPortConfButton() {
        return portConfButton;
    }

    public JTextField getMppkPathTextField() {
        return mppkPathTextField;
    }

    public JButton getMppkPathButton() {
        return mppkPathButton;
    }
}

package ru.torteza.configurator.panels;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.torteza.configurator.elements.ComboBoxItem;

/**
 * Бесконтактный считыватель: порт, поиск, проверка, настройка порта и путь МППК.
 */
public class ProximityPanel extends JPanel {

    private JComboBox<ComboBoxItem> portsComboBox;
    private JButton scanReaderButton;
    private JButton scanPortsButton;
    private JButton testButton;
    private JButton portConfButton;
    private JLabel mppkPathLabel;
    private JTextField mppkPathTextField;

    public ProximityPanel() {
        Font font = new Font("Tahoma", 0, 15);
        setLayout(new GridLayout(0, 2, 5, 5));
        portsComboBox = new JComboBox<ComboBoxItem>();
        scanReaderButton = new JButton("Найти считыватель");
        scanPortsButton = new JButton("Найти порты");
        testButton = new JButton("Проверить");
        portConfButton = new JButton("Настройки порта");
        mppkPathLabel = new JLabel("Путь МППК");
        mppkPathTextField = new JTextField();
        JLabel portLabel = new JLabel("Порт");
        javax.swing.JComponent[] all = {portLabel, portsComboBox, scanReaderButton, scanPortsButton, testButton, portConfButton, mppkPathLabel, mppkPathTextField};
        for (javax.swing.JComponent c : all) {
            c.setFont(font);
            add(c);
        }
        setMppkPathElementsVisible(false);
    }

    public void setMppkPathElementsVisible(boolean visible) {
        mppkPathLabel.setVisible(visible);
        mppkPathTextField.setVisible(visible);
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
}

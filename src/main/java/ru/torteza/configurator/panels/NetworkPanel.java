/*
 * Builds a left-aligned row with a localized connection caption and an empty connection combo box,
 * both in 15-point Tahoma. The panel loads no items and attaches no listeners, so callers fill and
 * read the choices through getConnectionsComboBox.
 */
package ru.torteza.configurator.panels;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.resources.B;

/**
 * Сеть: выбор соединения (ppp).
 */
public class NetworkPanel extends JPanel {

    private JComboBox<ComboBoxItem> connectionsComboBox;

    public NetworkPanel() {
        setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel label = new JLabel(B.get("NetworkPanel.connection"));
        label.setFont(new Font("Tahoma", Font.PLAIN, 15));
        connectionsComboBox = new JComboBox<ComboBoxItem>();
        connectionsComboBox.setFont(new Font("Tahoma", Font.PLAIN, 15));
        add(label);
        add(connectionsComboBox);
    }

    public JComboBox<ComboBoxItem> getConnectionsComboBox() {
        return connectionsComboBox;
    }
}

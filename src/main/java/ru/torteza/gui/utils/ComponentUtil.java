package ru.torteza.gui.utils;

import java.awt.Dimension;

import javax.swing.JPanel;

public class ComponentUtil {

    /**
     * A panel held at the given size by its layout.
     */
    public static JPanel createJPanelBySize(int width, int height) {
        JPanel panel = new JPanel();
        Dimension size = new Dimension(width, height);
        panel.setPreferredSize(size);
        panel.setMinimumSize(size);
        panel.setMaximumSize(size);
        panel.setSize(size);
        return panel;
    }
}

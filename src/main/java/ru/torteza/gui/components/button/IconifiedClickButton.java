/*
 * Lays out two centered labels in a BorderLayout: the icon sits in the center and takes the spare
 * space, and the title runs along the bottom.
 */
package ru.torteza.gui.components.button;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A ClickButton with an icon label above a title label.
 */
public class IconifiedClickButton extends ClickButton {

    private JLabel iconLabel;
    private JLabel titleLabel;

    /**
     * Both labels start empty. The getters return the live labels, so text or icons set on them
     * show on the button at once.
     */
    public IconifiedClickButton() {
        setLayout(new BorderLayout());
        iconLabel = new JLabel();
        iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel = new JLabel();
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(iconLabel, BorderLayout.CENTER);
        add(titleLabel, BorderLayout.SOUTH);
    }

    public JLabel getIconLabel() {
        return iconLabel;
    }

    public JLabel getTitleLabel() {
        return titleLabel;
    }
}

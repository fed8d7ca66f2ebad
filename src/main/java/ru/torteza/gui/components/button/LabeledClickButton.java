package ru.torteza.gui.components.button;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A ClickButton whose caption or picture is a label laid over the button's own icon.
 */
public class LabeledClickButton extends ClickButton {

    private JLabel label;

    public LabeledClickButton() {
        setLayout(new BorderLayout());
        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.CENTER);
        add(label, BorderLayout.CENTER);
    }

    public JLabel getJLabel() {
        return label;
    }
}

/*
 * A Swing button that lays out its own children: the icon on the left, and a bold 14-point caption
 * label filling the rest. The caption text is set through getTitleLabel rather than through the
 * button's setText.
 */
package ru.torteza.module.input.admin.panels;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Кнопка сервисного меню: значок и подпись (подпись задается через getTitleLabel()).
 */
public class LabeledClickButton extends JButton {

    private final JLabel titleLabel = new JLabel();

    public LabeledClickButton(Icon icon) {
        // Giving the button a BorderLayout lets it hold child labels. The 5-pixel horizontal gap
        // separates the icon from the caption.
        setLayout(new BorderLayout(5, 0));
        add(new JLabel(icon), BorderLayout.WEST);
        titleLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        add(titleLabel, BorderLayout.CENTER);
    }

    public JLabel getTitleLabel() {
        return titleLabel;
    }
}

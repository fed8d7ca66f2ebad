package ru.torteza.gui.screen.popup;

import javax.swing.JPanel;

/**
 * A panel the shell shows over its content.
 */
public interface PopupScreen {

    public JPanel getPanel();
}

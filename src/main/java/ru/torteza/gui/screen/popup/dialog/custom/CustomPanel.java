package ru.torteza.gui.screen.popup.dialog.custom;

import javax.swing.JPanel;

/**
 * Content of a custom popup; it reports the user's choice to its PanelListener.
 */
public interface CustomPanel {

    public JPanel getPanel();

    public void setListener(PanelListener listener);
}

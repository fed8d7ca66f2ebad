package ru.torteza.gui.screen.popup.dialog;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;

/**
 * The look of a dialog: its message and buttons.
 */
public interface DialogPanel {

    public void setMessage(String message);

    /**
     * Adds a button with the given caption to the panel and returns it.
     */
    public ClickButton createButton(String text);

    public JPanel getPanel();
}

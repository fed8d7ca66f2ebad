package ru.torteza.gui2.screen.listener;

import javax.swing.JButton;

/**
 * Cancel task of an action started by a button: gives the button back to the user.
 */
public class SimpleCancelListener implements Runnable {

    private JButton button;

    public SimpleCancelListener(JButton button) {
        this.button = button;
    }

    public void run() {
        button.setEnabled(true);
    }
}

/*
 * Reports a fixed action name to a ScreenListener with an empty data map and a cancel task. A
 * JButton source is disabled and its cancel task re-enables it. Any other source gets a cancel
 * task that does nothing.
 */
package ru.torteza.gui2.screen.listener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;

import javax.swing.JButton;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ScreenListener;

/**
 * Кнопка экрана, сообщающая одно действие (например "Prev" или "Exit") без данных. Кнопка
 * отключается до отмены действия, чтобы повторное нажатие не послало его дважды.
 */
public class SimpleActionListener implements ActionListener {

    private final String action;
    /**
     * Set after construction. Until then a press only runs the UserAction update and is otherwise
     * ignored.
     */
    private ScreenListener listener;

    public SimpleActionListener(String action) {
        this.action = action;
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void actionPerformed(ActionEvent e) {
        // Runs before the listener check, so it happens even when no listener is set.
        UserAction.getInstance().update();
        if (listener == null) {
            return;
        }
        Runnable cancel;
        if (e.getSource() instanceof JButton) {
            JButton button = (JButton) e.getSource();
            button.setEnabled(false);
            cancel = new SimpleCancelListener(button);
        } else {
            cancel = new Runnable() {
                public void run() {
                }
            };
        }
        // A new empty map is made on every press, so a receiver that fills it does not affect
        // other presses.
        listener.onAction(action, new LinkedHashMap<String, Object>(), cancel);
    }
}

/*
 * Helpers that hide a dialog, rather than dispose of it, on Escape or on a button press, so the
 * dialog can be shown again.
 */
package ru.torteza.configurator.utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class DialogUtils {

    /**
     * Escape скрывает диалог
     */
    public static void setEscapeAction(final JDialog dialog) {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus. The "escape" name
        // links this key binding to the ActionMap entry below, so both names must match.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        dialog.getRootPane().getActionMap().put("escape", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });
    }

    /**
     * Кнопка скрывает диалог
     */
    public static void addCloseAction(JButton button, final JDialog dialog) {
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });
    }
}

/*
 * Edits a numeric text field through the digital keyboard dialog supplied by the
 * LazyInitializator. On action, it queues work on the event dispatch thread that first sets a
 * listener on the keyboard, then initialises the keyboard with the field's current text and shows
 * it. The listener checks the entry against the inclusive range min to max. Accepted text is
 * written to the field and the keyboard is hidden; rejected text shows an error over the keyboard
 * and leaves it open.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.keyboard.DigitalKeyboardDialog;
import ru.torteza.configurator.keyboard.KeyBoardListener;
import ru.torteza.configurator.resources.B;

public class IntegerEditListener implements ActionListener {

    private final int min;
    private final int max;
    private final String title;
    private final JTextField field;
    private final LazyInitializator initializator;

    public IntegerEditListener(int min, int max, String title, JTextField text, LazyInitializator initializator) {
        this.min = min;
        this.max = max;
        this.title = title;
        this.field = text;
        this.initializator = initializator;
    }

    public void actionPerformed(ActionEvent e) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                final DigitalKeyboardDialog kbd = initializator.getDigitalKeyboard();
                kbd.setKeyBoardListener(new KeyBoardListener() {
                    public void onResult(String data) {
                        if (data==null || data.isEmpty()) {
                            JOptionPane.showMessageDialog(kbd, B.get("listener.int.void"), B.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        try {
                            // For min 1 and max 255: "0" fails the min check, "300" fails the max
                            // check, and "12a" or a number beyond int range throws and gets the
                            // digit message.
                            int val = Integer.parseInt(data);
                            if (val<min) {
                                JOptionPane.showMessageDialog(kbd, MessageFormat.format(B.get("listener.int.min"), min), B.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                            if (val>max) {
                                JOptionPane.showMessageDialog(kbd, MessageFormat.format(B.get("listener.int.max"), max), B.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        } catch (NumberFormatException ex) {
                            JOptionPane.showMessageDialog(kbd, B.get("listener.int.digit"), B.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // The raw text is stored, so an in-range "007" is kept as "007", not "7".
                        field.setText(data);
                        kbd.setVisible(false);
                    }
                });
                // Passes the digit count of max as a number argument, for example 3 when max is
                // 255, together with the current text and the title.
                kbd.init(field.getText(), Integer.toString(max).length(), false, title);
                kbd.setVisible(true);
            }
        });
    }
}

package ru.torteza.gui2.screen.listener;

import javax.swing.JButton;

import ru.torteza.gui2.screen.ComboBoxItem;

/**
 * Told which item of a selector was pressed, and by which button.
 */
public interface SelectorListener {

    public void onSelect(ComboBoxItem item, JButton button);
}

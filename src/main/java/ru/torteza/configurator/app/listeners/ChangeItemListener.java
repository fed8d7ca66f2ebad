/*
 * Flags the configuration as modified through the shared LazyInitializator on any item state
 * change, whether selection or deselection.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import ru.torteza.configurator.app.LazyInitializator;

public class ChangeItemListener implements ItemListener {

    private LazyInitializator initializator;

    public ChangeItemListener(LazyInitializator initializator) {
        this.initializator = initializator;
    }

    public void itemStateChanged(ItemEvent e) {
        initializator.setModifyState(true);
    }
}

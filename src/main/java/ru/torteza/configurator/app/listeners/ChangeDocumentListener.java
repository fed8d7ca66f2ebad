/*
 * Flags the configuration as modified through the shared LazyInitializator whenever text is
 * inserted, removed or changed in an observed document. The event itself is never inspected.
 */
package ru.torteza.configurator.app.listeners;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.torteza.configurator.app.LazyInitializator;

public class ChangeDocumentListener implements DocumentListener {

    private LazyInitializator initializator;
    public ChangeDocumentListener(LazyInitializator initializator) {
        this.initializator = initializator;
    }

    public void insertUpdate(DocumentEvent e) {
        initializator.setModifyState(true);
    }

    public void removeUpdate(DocumentEvent e) {
        initializator.setModifyState(true);
    }

    public void changedUpdate(DocumentEvent e) {
        initializator.setModifyState(true);
    }
}

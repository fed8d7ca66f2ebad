package ru.torteza.gui2.screen.listener.ng;

/**
 * Passes the actions of a screen to its listener, one at a time.
 */
public interface ActionNotifier {

    /**
     * Frees the notifier for the next action.
     */
    public void init();

    public void notify(String type);
}

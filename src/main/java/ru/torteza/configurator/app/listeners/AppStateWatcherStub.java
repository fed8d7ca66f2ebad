/*
 * Answers every terminal state request with a new TerminalState built from two zeros.
 */
package ru.torteza.configurator.app.listeners;

import ru.torteza.app.state.TerminalState;
import ru.torteza.srv.connector.AppStateWatcher;

public class AppStateWatcherStub implements AppStateWatcher {

    public TerminalState getTerminalState() {
        return new TerminalState(0,0);
    }
}

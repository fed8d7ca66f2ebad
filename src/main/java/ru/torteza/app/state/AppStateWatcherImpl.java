package ru.torteza.app.state;

import ru.torteza.srv.connector.AppStateWatcher;

/**
 * Состояние терминала для коннектора (передается серверу) - из StateFacade
 */
public class AppStateWatcherImpl implements AppStateWatcher {

    @Override
    public TerminalState getTerminalState() {
        return StateFacade.getState();
    }
}

package ru.torteza.srv.connector;

import ru.torteza.app.state.TerminalState;

/**
 * Источник состояния терминала для заголовка пакета.
 */
public interface AppStateWatcher {
    TerminalState getTerminalState();
}

package ru.torteza.app.state;

/**
 * Works out the terminal's current state (lock error and warnings).
 */
public interface StateFacadeEngine {
    TerminalState getState();
}

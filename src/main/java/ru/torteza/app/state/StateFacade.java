package ru.torteza.app.state;

/**
 * Static access to the terminal state, through the engine set at start.
 */
public final class StateFacade {
    private static volatile StateFacadeEngine engine;

    private StateFacade() {
    }

    public static void setEngine(StateFacadeEngine engine) {
        StateFacade.engine = engine;
    }

    public static TerminalState getState() {
        return engine.getState();
    }
}

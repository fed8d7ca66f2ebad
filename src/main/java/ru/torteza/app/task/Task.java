package ru.torteza.app.task;

/**
 * Background work run by TaskExecutor: execute() runs off the event thread behind a wait screen
 * with the text of getMessage(), then onResult gets its result (or the Throwable it threw) on the
 * event thread.
 */
public interface Task {
    String getMessage();

    Object execute();

    void onResult(Object result);
}

package ru.torteza.intent;

/**
 * What to do once a module has been cancelled.
 * Types: 0 exit on timeout, 1 go on (module's own step), 2 exit by the user, 3 back.
 */
public interface Intent {

    void process();

    int getType();
}

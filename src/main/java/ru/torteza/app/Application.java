package ru.torteza.app;

/**
 * A program Main can start and Commander can stop.
 */
public interface Application {
    void start();

    void stop();
}

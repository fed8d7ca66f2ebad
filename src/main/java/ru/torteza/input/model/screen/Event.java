package ru.torteza.input.model.screen;

/**
 * Something that happened while a screen is shown (a screen refreshes on it).
 */
public class Event {

    private final int type;

    public Event(int type) {
        this.type = type;
    }
}

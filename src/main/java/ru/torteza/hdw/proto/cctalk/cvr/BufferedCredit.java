/*
 * Holds an event count and its event pairs exactly as given to the constructor, and returns or
 * prints them on request.
 */
package ru.torteza.hdw.proto.cctalk.cvr;

import java.util.Arrays;

public class BufferedCredit {
    /**
     * Kept separately from events and never checked against events.length, so the two can differ.
     */
    private final int eventsCount;
    private final EventPair[] events;

    public BufferedCredit(int eventsCount, EventPair[] events) {
        this.eventsCount = eventsCount;
        this.events = events;
    }

    /**
     * Returns the same array passed to the constructor, not a copy.
     */
    public EventPair[] getEvents() {
        return events;
    }

    public int getEventsCount() {
        return eventsCount;
    }

    @Override
    public String toString() {
        // Arrays.toString lists each pair's text, or prints "null" when events is null.
        return "BufferedCredit{" +
                "eventsCount=" + eventsCount +
                ", events=" + Arrays.toString(events) +
                '}';
    }
}

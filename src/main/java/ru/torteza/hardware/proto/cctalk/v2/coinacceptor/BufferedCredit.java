package ru.torteza.hardware.proto.cctalk.v2.coinacceptor;

import java.util.Arrays;

/**
 * Reply to "read buffered credit or error codes": the event counter and the last five events.
 */
public class BufferedCredit {
    private int eventsCount;
    private EventPair[] events;

    public void setEventsCount(int eventsCount) {
        this.eventsCount = eventsCount;
    }

    public void setEvents(EventPair[] events) {
        this.events = events;
    }

    public int getEventsCount() {
        return eventsCount;
    }

    public EventPair[] getEvents() {
        return events;
    }

    @Override
    public String toString() {
        return "BufferedCredit{" + "eventsCount=" + eventsCount + ", events=" + Arrays.toString(events) + '}';
    }
}

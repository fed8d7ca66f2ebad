/*
 * Gives watchdogs a shared listener registry and a method that passes each event to every
 * registered listener on the calling thread.
 */
package ru.torteza.hardware.device.watchdog;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseWatchDog implements WatchDog {
    protected Set<EventListener> listeners;

    @Override
    public void addEventListener(EventListener listener) {
        // Null listeners are ignored, and the HashSet is created on first use, so registering the
        // same listener twice keeps one entry.
        if (listener != null) {
            if (listeners == null) {
                listeners = new HashSet<EventListener>();
            }
            listeners.add(listener);
        }
    }

    public void notifyEvent(EventListener.EventPair event) {
        if (listeners == null) {
            return;
        }
        for (EventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}

/*
 * Contract for sending a batch of Event objects, reporting success as a boolean.
 */
package ru.torteza.srv.api.event;

import ru.torteza.srv.connector.ConnectorException;

public interface EventInterface {
    boolean sendEvents(Event[] events) throws ConnectorException;
}

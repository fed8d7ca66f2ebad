/*
 * Contract for sending a batch of Demand records, answered with a boolean.
 */
package ru.torteza.srv.api.oth;

import ru.torteza.srv.connector.ConnectorException;

public interface ServiceDemand {
    boolean demand(Demand[] demands) throws ConnectorException;
}

/*
 * Pings the server and yields a Date, or throws ConnectorException on failure.
 */
package ru.torteza.srv.connector;

import java.util.Date;

public interface PingInterface {
    Date ping() throws ConnectorException;
}

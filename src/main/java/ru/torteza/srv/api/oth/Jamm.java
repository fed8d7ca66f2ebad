/*
 * Contract for sending an array of JammInfo records, answered with a boolean.
 */
package ru.torteza.srv.api.oth;

import ru.torteza.srv.connector.ConnectorException;

public interface Jamm {
    boolean sendJamm(JammInfo[] info) throws ConnectorException;
}

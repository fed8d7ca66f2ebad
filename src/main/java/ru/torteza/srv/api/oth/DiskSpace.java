/*
 * Contract for reporting a single integer disk space value, answered with a boolean.
 */
package ru.torteza.srv.api.oth;

import ru.torteza.srv.connector.ConnectorException;

public interface DiskSpace {
    boolean sendSpace(int space) throws ConnectorException;
}

/*
 * Contract for fetching the whole References bundle in a single call.
 */
package ru.torteza.srv.api.refs;

import ru.torteza.srv.connector.ConnectorException;

public interface ReferencesInterface {
    References getReferences() throws ConnectorException;
}

/*
 * Contract for sending a Service together with a string form map and receiving a RequestResult.
 */
package ru.torteza.srv.api.request;

import java.util.Map;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.connector.ConnectorException;

public interface RequestInterface {
    RequestResult request(Service service, Map<String, String> form) throws ConnectorException;
}

/*
 * Lets scenario code send advanced requests to the server by forwarding each RequestData unchanged
 * to the wrapped ClientInterface and returning its Response.
 */
package ru.torteza.module.input.advanced;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.input.model.advanced.actions.request.ServerConnector;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Выполняет advanced-запросы сценариев через клиент-коннектор сервера.
 */
public class ConnectorAdapter implements ServerConnector {

    private final ClientInterface clientInterface;

    public ConnectorAdapter(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public Response<Data> request(RequestData data) throws ConnectorException {
        // No wrapping or retry here: a ConnectorException from the client reaches the scenario
        // caller as is.
        return clientInterface.request(data);
    }
}

package ru.torteza.srv.connector;

import ru.torteza.srv.connector.ws.WSConnector;

/**
 * Создает коннектор к серверу. Есть одна реализация - SOAP (WSConnector).
 */
public class ConnectorFactory {

    public static ServerInterface createConnector(String type, ConnectorConfiguration configuration, ProxyConfiguration proxy,
            AppStateWatcher stateWatcher) throws ConnectorConfigurationException {
        return new WSConnector(configuration, proxy, stateWatcher);
    }
}

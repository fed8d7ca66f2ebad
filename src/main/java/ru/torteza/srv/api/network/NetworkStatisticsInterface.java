/*
 * Contract for sending an array of NetworkStatistics samples, answered with a boolean.
 */
package ru.torteza.srv.api.network;

import ru.torteza.srv.connector.ConnectorException;

public interface NetworkStatisticsInterface {
    boolean sendNetworkStatistics(NetworkStatistics[] statistics) throws ConnectorException;
}

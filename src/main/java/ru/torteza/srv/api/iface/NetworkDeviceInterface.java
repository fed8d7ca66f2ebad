/*
 * Contract for sending an array of NetworkDevice records, answered with a boolean.
 */
package ru.torteza.srv.api.iface;

import ru.torteza.srv.connector.ConnectorException;

public interface NetworkDeviceInterface {
    boolean sendNetworkDevices(NetworkDevice[] devices) throws ConnectorException;
}

/*
 * Contract for sending a single ModemState snapshot, answered with a boolean.
 */
package ru.torteza.srv.api.modem;

import ru.torteza.srv.connector.ConnectorException;

public interface ModemInterface {
    boolean sendModemState(ModemState state) throws ConnectorException;
}

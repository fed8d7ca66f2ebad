/*
 * Sends a batch of activation statuses; the outcome is a boolean or a ConnectorException.
 */
package ru.torteza.srv.api.cbc;

import ru.torteza.srv.connector.ConnectorException;

public interface CashBackCardOfflineInterface {
    boolean sendActivateStatus(CbcStatus[] status) throws ConnectorException;
}

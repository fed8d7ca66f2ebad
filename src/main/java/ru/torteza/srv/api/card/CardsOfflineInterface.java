/*
 * Sends a batch of sale confirmations; the boolean result or a ConnectorException reports the
 * outcome.
 */
package ru.torteza.srv.api.card;

import ru.torteza.srv.connector.ConnectorException;

public interface CardsOfflineInterface {
    boolean registerSales(SaleConfirm[] confirms) throws ConnectorException;
}

/*
 * Fetches the cards offered for a service and sells one card for an operation, returning the
 * server's result; both calls may throw ConnectorException.
 */
package ru.torteza.srv.api.card;

import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.connector.ConnectorException;

public interface CardsOnlineInterface {
    CardCover[] getCardCovers(Service service) throws ConnectorException;
    CardOperation processCard(Operation operation, CardCover cardCover) throws ConnectorException;
}

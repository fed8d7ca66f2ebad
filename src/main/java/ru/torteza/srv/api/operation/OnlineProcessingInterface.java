/*
 * Contract for submitting one Operation and receiving a ProcessingResult describing its outcome.
 */
package ru.torteza.srv.api.operation;

import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ConnectorException;

public interface OnlineProcessingInterface {
    ProcessingResult process(Operation operation) throws ConnectorException;
}

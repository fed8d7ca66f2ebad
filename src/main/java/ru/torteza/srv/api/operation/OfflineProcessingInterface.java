/*
 * Contract for sending operations in bulk: single operations answered with a boolean or with an
 * OperationState array, and grouped operations answered with a boolean.
 */
package ru.torteza.srv.api.operation;

import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.OperationState;
import ru.torteza.srv.connector.ConnectorException;

public interface OfflineProcessingInterface {
    boolean process(Operation[] operations) throws ConnectorException;
    OperationState[] processWithResult(Operation[] operations) throws ConnectorException;
    boolean processGroup(GroupOperation[] operations) throws ConnectorException;
}

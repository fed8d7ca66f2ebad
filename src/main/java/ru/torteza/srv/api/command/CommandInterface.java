/*
 * Contract for sending an array of CommandResult records, answered with a boolean.
 */
package ru.torteza.srv.api.command;

import ru.torteza.srv.connector.ConnectorException;

public interface CommandInterface {
    boolean commandConfirm(CommandResult[] commandResults) throws ConnectorException;
}

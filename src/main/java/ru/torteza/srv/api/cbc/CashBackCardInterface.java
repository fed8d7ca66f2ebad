/*
 * Activates a cash-back card by pin, sum, maximum sum and activation number, returning the
 * server's result or throwing ConnectorException.
 */
package ru.torteza.srv.api.cbc;

import ru.torteza.cash.Sum;
import ru.torteza.srv.connector.ConnectorException;

public interface CashBackCardInterface {
    ActivationResult acivateCashBackCard(String pin, Sum sum, Sum maxSum, int activationNumber) throws ConnectorException;
}

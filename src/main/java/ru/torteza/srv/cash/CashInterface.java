/*
 * Sends cash-in data to the server, either money collections or validator statistics. Each call
 * returns a boolean and may throw ConnectorException.
 */
package ru.torteza.srv.cash;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.srv.connector.ConnectorException;

public interface CashInterface {
    boolean sendMoneyCollection(MoneyCollection[] moneyCollection) throws ConnectorException;
    boolean sendStatistics(Statistics[] statistics) throws ConnectorException;
}

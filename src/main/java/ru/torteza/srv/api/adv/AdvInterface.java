/*
 * Sends an array of advertising statistics to the server, returning a boolean or throwing
 * ConnectorException.
 */
package ru.torteza.srv.api.adv;

import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.srv.connector.ConnectorException;

public interface AdvInterface {
    boolean sendAdvStatistics(AdvStatistic[] statistics) throws ConnectorException;
}

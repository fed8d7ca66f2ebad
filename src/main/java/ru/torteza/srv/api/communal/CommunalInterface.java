/*
 * Contract for looking up payers from a string property map, optionally narrowed by an integer
 * service, and for fetching one payer's Calculation.
 */
package ru.torteza.srv.api.communal;

import java.util.Map;
import ru.torteza.srv.connector.ConnectorException;

public interface CommunalInterface {
    PayerResponse getPayerId(Map<String, String> props) throws ConnectorException;
    PayerResponse getPayerId(Map<String, String> props, int service) throws ConnectorException;
    Calculation getCalculations(PayerId payerId) throws ConnectorException;
}

/*
 * Contract returning an integer payments figure from an account, service id, nullable Short point
 * id, promo id, sum and last payment date.
 */
package ru.torteza.srv.api.oth;

import java.util.Date;
import ru.torteza.srv.connector.ConnectorException;

public interface ClientInfo {
    int getPaymentsAmount(String account, int serviceId, Short pointId, int promoId, int sum, Date lastPayment) throws ConnectorException;
}

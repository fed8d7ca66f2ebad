/*
 * Contract for registering a bonus on an account, returning a BonusResult stub, and for using an
 * account's bonus, returning an integer.
 */
package ru.torteza.srv.api.oth;

import java.util.Date;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.BonusResult;

public interface BonusModule {
    BonusResult registerBonus(String account, int idBonus, int sum, Date lastPayment) throws ConnectorException;
    int useBonus(String account) throws ConnectorException;
}

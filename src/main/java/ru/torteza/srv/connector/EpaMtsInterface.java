/*
 * Declares server calls for one group of subscriber operations keyed by a recipient number:
 * requesting an access code, changing a plan, adding a service, reading a balance and identifying
 * the subscriber, each of which may fail with ConnectorException.
 */
package ru.torteza.srv.connector;

import ru.torteza.epamts.BalanceResult;
import ru.torteza.epamts.IdentifyResult;
import ru.torteza.reference.service.Service;

public interface EpaMtsInterface {
    boolean epaRequestAccessCode(Service sid, long recipientMsisdn) throws ConnectorException;
    boolean epaChangePlan(Service sid, long recipientMsisdn, String accessCode, long serviceCode) throws ConnectorException;
    boolean epaAddService(Service sid, long recipientMsisdn, String accessCode, long serviceCode) throws ConnectorException;
    BalanceResult epaGetBalance(Service sid, long recipientMsisdn, String accessCode) throws ConnectorException;
    IdentifyResult epaIdentify(Service service, String recipientMsisdn) throws ConnectorException; 
}

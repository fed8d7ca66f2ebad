/*
 * Sends the dispenser's box information, box amounts and box statuses to the server as arrays.
 * Each call returns a boolean or throws ConnectorException.
 */
package ru.torteza.srv.api.cdm;

import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;

public interface CDMInterface {
    boolean sendBoxInfos(BoxInfo[] infos) throws ConnectorException;
    boolean sendBoxAmounts(BoxAmount[] amounts) throws ConnectorException;
    boolean sendBoxStatuses(BoxStatus[] statuses) throws ConnectorException;
}

/*
 * Contract for sending an array of ZReportInfo records from the connector package, answered with a
 * boolean.
 */
package ru.torteza.srv.api.info;

import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ZReportInfo;

public interface ZReportInfoInterface {
    boolean sendZReportInfos(ZReportInfo[] infos) throws ConnectorException;
}

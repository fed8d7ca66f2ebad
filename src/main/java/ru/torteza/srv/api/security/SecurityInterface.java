/*
 * Contract for sending one EnvRiskFactors bundle and an array of SystemInfo records, each answered
 * with a boolean.
 */
package ru.torteza.srv.api.security;

import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.connector.ConnectorException;

public interface SecurityInterface {
    boolean sendEnvRiskFactors(EnvRiskFactors erf) throws ConnectorException;
    boolean sendSystemInfo(SystemInfo[] infos) throws ConnectorException;
}

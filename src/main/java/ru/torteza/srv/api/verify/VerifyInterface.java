/*
 * Declares two ways to check a service against a map of properties, verify and forceVerify, each
 * returning a VerifyResult or failing with ConnectorException.
 */
package ru.torteza.srv.api.verify;

import java.util.Map;

import ru.torteza.reference.service.Service;
import ru.torteza.srv.connector.ConnectorException;

public interface VerifyInterface {
	VerifyResult verify(Service service, Map<String, String> props) throws ConnectorException;
	VerifyResult forceVerify(Service service, Map<String, String> props) throws ConnectorException;
}

/*
 * Declares two server calls that register either a person or a template under a given service;
 * each may fail with ConnectorException.
 */
package ru.torteza.srv.connector;

import ru.torteza.hyper.HyperKassaPerson;
import ru.torteza.hyper.HyperKassaTemplate;
import ru.torteza.hyper.HyperRegResult;
import ru.torteza.reference.service.Service;

public interface HyperInterface {
    boolean hyperReg(Service sid, HyperKassaPerson hkp) throws ConnectorException;
    HyperRegResult hyperRegTemplate(Service sid, HyperKassaTemplate hkt) throws ConnectorException;
}

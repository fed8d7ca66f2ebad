/*
 * Queries a balance, money collections, a copy of an operation, and past operations. Operations
 * are looked up either by point and check number or by a string check number. Every call may throw
 * ConnectorException.
 */
package ru.torteza.srv.connector;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.oth.FindOperationResult;

/**
 * Запросы сервисного меню.
 */
public interface ServiceMenuInterface {
    long getBalance(short idPerson) throws ConnectorException;
    MoneyCollection[] getCollections() throws ConnectorException;
    Operation checkCopy(long operationNumber, String aplKey) throws ConnectorException;
    FindOperationResult findOperation(Short point, Integer checkNumber, String date, String account, Integer sum) throws ConnectorException;
    FindOperationResult findOperationAdv(String bigCheckNumber, String date, String account, Integer sum) throws ConnectorException;
}

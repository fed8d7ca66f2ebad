package ru.torteza.input.model.advanced.actions.request;

import ru.torteza.input.model.Data;

/**
 * Сервер, выполняющий advanced-запросы сервисов (функция и параметры).
 */
public interface ServerConnector {

    Response<Data> request(RequestData data) throws ConnectorException;
}

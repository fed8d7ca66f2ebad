/*
 * Mutable bean describing one request to the server: service id, provider id, function name and
 * parameters, passed to ServerConnector.request. It is not Serializable and does no checks.
 * idService and idProvider stay zero until they are set.
 */
package ru.torteza.input.model.advanced.actions.request;

import java.util.Map;

/**
 * Advanced-запрос: функция сервиса с параметрами.
 */
public class RequestData {

    private short idService;
    private int idProvider;
    private String function;
    private Map<String, String> params;

    public short getIdService() {
        return idService;
    }

    public void setIdService(short idService) {
        this.idService = idService;
    }

    public int getIdProvider() {
        return idProvider;
    }

    public void setIdProvider(int idProvider) {
        this.idProvider = idProvider;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "RequestData{idService=" + idService + ", idProvider=" + idProvider + ", function=" + function + ", params=" + params + '}';
    }
}

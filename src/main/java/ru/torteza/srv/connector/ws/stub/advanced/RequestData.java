/*
 * Asks a provider for data: service id, provider id, a function name and string parameters, all
 * bound by JAXB.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;
import java.util.Map;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Запрос данных у провайдера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids are primitive ints, so an id left unset reads as 0.
     */
    private int serviceId;
    /**
     * params keeps the caller's map without copying, unlike ServiceTypeStub.setLangs, so later
     * changes to that map show up here.
     */
    private Map<String, String> params;
    /**
     * function is a free string; nothing here checks it.
     */
    private String function;
    private int providerId;

    public RequestData() {
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }
}

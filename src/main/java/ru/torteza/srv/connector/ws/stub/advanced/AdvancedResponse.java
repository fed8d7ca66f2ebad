/*
 * Holds a provider answer: a Data tree plus two int error codes, one on the server side and one on
 * the service side, each read and written separately.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Ответ провайдера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AdvancedResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private Data data;
    /**
     * Both codes are primitive ints, so a response built without setting them reports 0 for each;
     * which values count as errors is not decided in this class.
     */
    private int serverError;
    private int serviceError;

    public AdvancedResponse() {
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public int getServerError() {
        return serverError;
    }

    public void setServerError(int serverError) {
        this.serverError = serverError;
    }

    public int getServiceError() {
        return serviceError;
    }

    public void setServiceError(int serviceError) {
        this.serviceError = serviceError;
    }
}

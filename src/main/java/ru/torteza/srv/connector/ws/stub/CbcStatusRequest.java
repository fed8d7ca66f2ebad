package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CbcStatusRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.srv.api.cbc.CbcStatus[] statuses;

    public CbcStatusRequest() {
    }

    public ru.torteza.srv.api.cbc.CbcStatus[] getStatuses() {
        return statuses;
    }

    public void setStatuses(ru.torteza.srv.api.cbc.CbcStatus[] statuses) {
        this.statuses = statuses;
    }
}

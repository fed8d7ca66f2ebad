package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DemandRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.srv.api.oth.Demand[] demands;

    public DemandRequest() {
    }

    public ru.torteza.srv.api.oth.Demand[] getDemands() {
        return demands;
    }

    public void setDemands(ru.torteza.srv.api.oth.Demand[] demands) {
        this.demands = demands;
    }
}

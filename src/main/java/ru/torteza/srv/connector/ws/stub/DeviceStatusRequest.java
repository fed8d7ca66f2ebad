package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceStatusRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.srv.api.status.DeviceStatus[] statuses;

    public DeviceStatusRequest() {
    }

    public ru.torteza.srv.api.status.DeviceStatus[] getStatuses() {
        return statuses;
    }

    public void setStatuses(ru.torteza.srv.api.status.DeviceStatus[] statuses) {
        this.statuses = statuses;
    }
}

/*
 * SOAP request body wrapping an array of NetworkDevice records. JAXB binds the array field
 * directly, and the accessors store and return that same array without copying it.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NetworkDeviceRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.srv.api.iface.NetworkDevice[] devices;

    public NetworkDeviceRequest() {
    }

    public ru.torteza.srv.api.iface.NetworkDevice[] getDevices() {
        return devices;
    }

    public void setDevices(ru.torteza.srv.api.iface.NetworkDevice[] devices) {
        this.devices = devices;
    }
}

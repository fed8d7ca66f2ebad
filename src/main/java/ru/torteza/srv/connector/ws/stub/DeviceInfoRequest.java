package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceInfoRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private DeviceInfoStub[] deviceInfos;

    public DeviceInfoRequest() {
    }

    public DeviceInfoStub[] getDeviceInfos() {
        return deviceInfos;
    }

    public void setDeviceInfos(DeviceInfoStub[] deviceInfos) {
        this.deviceInfos = deviceInfos;
    }
}

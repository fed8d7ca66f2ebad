/*
 * Wraps an array of SystemInfo objects as one JAXB-bound body for a SOAP call; the array is passed
 * through without copying, so the caller and this object share it.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemInfoRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.srv.api.oth.SystemInfo[] infos;

    public SystemInfoRequest() {
    }

    public ru.torteza.srv.api.oth.SystemInfo[] getInfos() {
        return infos;
    }

    public void setInfos(ru.torteza.srv.api.oth.SystemInfo[] infos) {
        this.infos = infos;
    }
}

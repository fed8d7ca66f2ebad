/*
 * SOAP request body wrapping an array of JammInfo records. JAXB binds the array field directly,
 * and a null array is omitted from the message.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JammRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.srv.api.oth.JammInfo[] infos;

    public JammRequest() {
    }

    public ru.torteza.srv.api.oth.JammInfo[] getInfos() {
        return infos;
    }

    public void setInfos(ru.torteza.srv.api.oth.JammInfo[] infos) {
        this.infos = infos;
    }
}

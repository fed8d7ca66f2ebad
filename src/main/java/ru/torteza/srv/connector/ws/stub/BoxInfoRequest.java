package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BoxInfoRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private BoxInfo[] boxInfos;

    public BoxInfoRequest() {
    }

    public BoxInfo[] getBoxInfos() {
        return boxInfos;
    }

    public void setBoxInfos(BoxInfo[] boxInfos) {
        this.boxInfos = boxInfos;
    }
}

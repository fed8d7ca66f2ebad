package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BoxStatusRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private BoxStatus[] boxStatuses;

    public BoxStatusRequest() {
    }

    public BoxStatus[] getBoxStatuses() {
        return boxStatuses;
    }

    public void setBoxStatuses(BoxStatus[] boxStatuses) {
        this.boxStatuses = boxStatuses;
    }
}

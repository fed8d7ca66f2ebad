package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BoxAmountRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private BoxAmount[] boxAmounts;

    public BoxAmountRequest() {
    }

    public BoxAmount[] getBoxAmounts() {
        return boxAmounts;
    }

    public void setBoxAmounts(BoxAmount[] boxAmounts) {
        this.boxAmounts = boxAmounts;
    }
}

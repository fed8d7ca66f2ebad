package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Ответ на регистрацию бонуса.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BonusResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int error;

    public BonusResult() {
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}

package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Запрос копии чека.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckCopyRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private long idOperation;
    private String pin;

    public CheckCopyRequest() {
    }

    public long getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(long idOperation) {
        this.idOperation = idOperation;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}

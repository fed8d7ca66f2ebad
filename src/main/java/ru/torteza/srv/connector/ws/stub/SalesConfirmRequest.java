/*
 * Wraps an array of SalesConfirmStub entries in one object for a SOAP call, so several
 * confirmations travel together; the array is stored and returned without copying.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SalesConfirmRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private SalesConfirmStub[] confirms;

    public SalesConfirmRequest() {
    }

    public SalesConfirmStub[] getConfirms() {
        return confirms;
    }

    public void setConfirms(SalesConfirmStub[] confirms) {
        this.confirms = confirms;
    }
}

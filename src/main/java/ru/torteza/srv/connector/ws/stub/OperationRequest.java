/*
 * SOAP request body carrying an array of OperationStub payments. The getter returns the stored
 * array, so edits made through it change this request.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OperationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private OperationStub[] operations;

    public OperationRequest() {
    }

    public OperationStub[] getOperations() {
        return operations;
    }

    public void setOperations(OperationStub[] operations) {
        this.operations = operations;
    }
}

/*
 * SOAP result body carrying an array of OperationCopy records. The getter returns the stored array
 * itself, and a null array is omitted when marshalled.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OperationCopyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private OperationCopy[] operations;

    public OperationCopyResult() {
    }

    public OperationCopy[] getOperations() {
        return operations;
    }

    public void setOperations(OperationCopy[] operations) {
        this.operations = operations;
    }
}

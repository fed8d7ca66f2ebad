/*
 * SOAP body carrying a batch of group payments as one array. The getter hands back the stored
 * array itself, so edits made through it change this request.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupOperationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private GroupOperationStub[] operations;

    public GroupOperationRequest() {
    }

    public GroupOperationStub[] getOperations() {
        return operations;
    }

    public void setOperations(GroupOperationStub[] operations) {
        this.operations = operations;
    }
}

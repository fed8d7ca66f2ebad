/*
 * Pairs an OperationStub with a cid string as one sale confirmation, which is serializable and
 * bound by JAXB through its two fields.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Подтверждение продажи карты.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SalesConfirmStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private OperationStub operation;
    private String cid;

    /**
     * No-arg constructor for JAXB unmarshalling; both fields stay null until set.
     */
    public SalesConfirmStub() {
    }

    /**
     * Convenience constructor that takes both values as given, null included, without validation.
     */
    public SalesConfirmStub(OperationStub operation, String cid) {
        this.operation = operation;
        this.cid = cid;
    }

    public OperationStub getOperation() {
        return operation;
    }

    public void setOperation(OperationStub operation) {
        this.operation = operation;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }
}

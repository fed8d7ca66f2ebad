/*
 * SOAP result body carrying an array of OperationState values. JAXB binds the array field
 * directly, and the accessors store and return it without copying.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.operation.OperationState[] results;

    public OperationResult() {
    }

    public ru.torteza.operation.OperationState[] getResults() {
        return results;
    }

    public void setResults(ru.torteza.operation.OperationState[] results) {
        this.results = results;
    }
}

/*
 * Holds one long sum as a serializable JAXB bean; with FIELD access, JAXB maps the sum field
 * itself, not the getter and setter, and a new instance starts at 0.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Сумма транзакции.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TransactionSumStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private long sum;

    public TransactionSumStub() {
    }

    public long getSum() {
        return sum;
    }

    public void setSum(long sum) {
        this.sum = sum;
    }
}

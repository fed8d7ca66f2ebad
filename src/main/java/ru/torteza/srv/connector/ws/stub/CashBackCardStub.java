package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;

/**
 * Cash-back карта в составе кассы.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CashBackCardStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private Sum nominal;
    private int id;
    private long ref;

    public CashBackCardStub() {
    }

    public CashBackCardStub(Sum nominal, int id, long ref) {
        this.nominal = nominal;
        this.id = id;
        this.ref = ref;
    }

    public Sum getNominal() {
        return nominal;
    }

    public void setNominal(Sum nominal) {
        this.nominal = nominal;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getRef() {
        return ref;
    }

    public void setRef(long ref) {
        this.ref = ref;
    }
}

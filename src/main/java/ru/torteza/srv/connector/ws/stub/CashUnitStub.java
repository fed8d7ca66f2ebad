package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;

/**
 * Денежная единица (купюра, монета).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CashUnitStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private Sum nominal;
    private int id;
    private int type;

    public CashUnitStub() {
    }

    public CashUnitStub(Sum nominal, int id, int type) {
        this.nominal = nominal;
        this.id = id;
        this.type = type;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CashUnitStub)) return false;
        CashUnitStub c = (CashUnitStub) o;
        return id == c.id && type == c.type && (nominal == null ? c.nominal == null : nominal.equals(c.nominal));
    }

    @Override
    public int hashCode() {
        return id * 31 + type;
    }
}

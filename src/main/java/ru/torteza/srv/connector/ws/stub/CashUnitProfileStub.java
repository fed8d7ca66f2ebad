package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Профиль денежных единиц.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CashUnitProfileStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private short id;
    private String name;
    private String currency;
    private ru.torteza.cash.unit.CashUnitGroup[] cashUnitGroups;
    private short flags;

    public CashUnitProfileStub() {
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public ru.torteza.cash.unit.CashUnitGroup[] getCashUnitGroups() {
        return cashUnitGroups;
    }

    public void setCashUnitGroups(ru.torteza.cash.unit.CashUnitGroup[] cashUnitGroups) {
        this.cashUnitGroups = cashUnitGroups;
    }

    public short getFlags() {
        return flags;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }
}

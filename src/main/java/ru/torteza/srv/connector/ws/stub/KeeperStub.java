/*
 * Cash holder of a payment: a Sum, a list of cash-back cards and a map from cash unit to count.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;

/**
 * Касса платежа: сумма, cash-back карты и число денежных единиц.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class KeeperStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private Sum sum;
    /**
     * Both collections start empty, so a new keeper returns an empty list or map, not null, until
     * a setter replaces them, possibly with null.
     */
    private List<CashBackCardStub> cashBackCards = new java.util.ArrayList<CashBackCardStub>();
    /**
     * The map is keyed by CashUnitStub, so lookups depend on that class's equals and hashCode.
     */
    private HashMap<CashUnitStub, Integer> cashUnits = new HashMap<CashUnitStub, Integer>();

    public KeeperStub() {
    }

    public Sum getSum() {
        return sum;
    }

    public void setSum(Sum sum) {
        this.sum = sum;
    }

    public List<CashBackCardStub> getCashBackCards() {
        return cashBackCards;
    }

    public void setCashBackCards(List<CashBackCardStub> cashBackCards) {
        this.cashBackCards = cashBackCards;
    }

    public HashMap<CashUnitStub, Integer> getCashUnits() {
        return cashUnits;
    }

    public void setCashUnits(HashMap<CashUnitStub, Integer> cashUnits) {
        this.cashUnits = cashUnits;
    }
}

/*
 * Holds one cash-back card credited into a Keeper: a fixed id, a nominal that
 * HtmlCbcModule.activate overwrites with the rest the server confirmed, and the reference of the
 * activation operation.
 */
package ru.torteza.cash.unit;

import java.io.Serializable;

import ru.torteza.cash.Sum;

/**
 * Карта возврата (cash-back): безналичное средство в Keeper. Номинал - остаток, подтвержденный
 * сервером при активации (acivateCashBackCard), ref - идентификатор операции активации.
 */
public class CashBackCard implements Serializable {

    private static final long serialVersionUID = -4410738553622106911L;

    private final int id;
    private Sum nominal;
    /**
     * Stays 0 until setRef is called.
     */
    private long ref;

    public CashBackCard(int id, Sum nominal) {
        this.id = id;
        this.nominal = nominal;
    }

    public int getId() {
        return id;
    }

    public Sum getNominal() {
        return nominal;
    }

    public void setNominal(Sum nominal) {
        this.nominal = nominal;
    }

    public long getRef() {
        return ref;
    }

    public void setRef(long ref) {
        this.ref = ref;
    }

    @Override
    public String toString() {
        return "CashBackCard{id=" + id + ", nominal=" + nominal + ", ref=" + ref + '}';
    }
}

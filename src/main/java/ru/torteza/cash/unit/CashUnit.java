package ru.torteza.cash.unit;

import java.io.Serializable;

import ru.torteza.cash.Sum;

/**
 * Номинал наличных: тип 3 - купюра, 4 - монета, 2 - виртуальный номинал сдачи (Keeper.addPayback).
 * Служит ключом в Keeper, поэтому единица определяется своим id, типом и суммой номинала
 * (валюта суммы не учитывается). Естественный порядок: по номиналу, затем по типу и id.
 */
public class CashUnit implements MoneyUnit, Comparable<CashUnit>, Serializable {

    private static final long serialVersionUID = 3270915385571120331L;

    private final int id;
    private final Sum nominal;
    private final int type;

    public CashUnit(int id, Sum nominal, int type) {
        this.id = id;
        this.nominal = nominal;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public Sum getNominal() {
        return nominal;
    }

    public int getType() {
        return type;
    }

    @Override
    public int compareTo(CashUnit o) {
        int c = Integer.compare(nominal.getBasicSum(), o.nominal.getBasicSum());
        if (c == 0) {
            c = Integer.compare(type, o.type);
        }
        if (c == 0) {
            c = Integer.compare(id, o.id);
        }
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CashUnit)) {
            return false;
        }
        final CashUnit other = (CashUnit) obj;
        return id == other.id && type == other.type && nominal.getBasicSum() == other.nominal.getBasicSum();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + id;
        hash = 31 * hash + type;
        hash = 31 * hash + nominal.getBasicSum();
        return hash;
    }

    @Override
    public String toString() {
        return "CashUnit{id=" + id + ", nominal=" + nominal + ", type=" + type + '}';
    }
}

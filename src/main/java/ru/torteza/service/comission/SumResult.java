/*
 * Holds the outcome of a payment calculation as several Sum amounts plus a provider fee, bound to
 * XML through JAXB field access with one element per field. getIncome derives the total money
 * received from the cash and cashless parts; the other members only store and return values.
 */
package ru.torteza.service.comission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * Сумма и распределение по частям
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SumResult", namespace = "http://soft-logic.ru")
public class SumResult implements Serializable {

    static final long serialVersionUID = 7926285855233239633L;
    /**
     * Сумма пользователя с учетом комиссии
     */
    @XmlElement(name = "out")
    private Sum out;
    /**
     * Сумма провайдеру
     */
    @XmlElement(name = "outProv")
    private Sum outProv;
    /**
     * Комиссия
     */
    @XmlElement(name = "comm")
    private Sum commission;
    /**
     * Сдача
     */
    @XmlElement(name = "change")
    private Sum change;
    /**
     * Принятые наличные
     */
    @XmlElement(name = "cash")
    private Sum cash;
    /**
     * Принятые безналичные средства
     */
    @XmlElement(name = "cashLess")
    private Sum cashLess;

    /**
     * Unlike the other amounts this is a FeeSum, written as its own providerFee element.
     */
    @XmlElement(name = "providerFee")
    private FeeSum providerFee;

    /**
     * Конструктор по-умолчанию
     */
    public SumResult() {
    }

    /**
     * Parameter order differs from field declaration order: cash and cashLess come first, then
     * out, outProv, commission, change and providerFee.
     */
    public SumResult(Sum cash, Sum cashLess, Sum out, Sum outProv, Sum commission, Sum change, FeeSum providerFee) {
        this.cash = cash;
        this.cashLess = cashLess;
        this.out = out;
        this.outProv = outProv;
        this.commission = commission;
        this.change = change;
        this.providerFee = providerFee;
    }

    /**
     * Copies references, so both objects share the same Sum instances rather than clones.
     */
    public SumResult(SumResult oth) {
        this.cash = oth.cash;
        this.cashLess = oth.cashLess;
        this.out = oth.out;
        this.outProv = oth.outProv;
        this.commission = oth.commission;
        this.change = oth.change;
    }

    public Sum getChange() {
        return change;
    }

    public void setChange(Sum change) {
        this.change = change;
    }

    public Sum getOutProv() {
        return outProv;
    }

    public void setOutProv(Sum outProv) {
        this.outProv = outProv;
    }

    public Sum getCommission() {
        return commission;
    }

    public void setCommission(Sum commission) {
        this.commission = commission;
    }

    public Sum getOut() {
        return out;
    }

    public void setOut(Sum out) {
        this.out = out;
    }

    public Sum getCash() {
        return cash;
    }

    public void setCash(Sum cash) {
        this.cash = cash;
    }

    public Sum getCashLess() {
        return cashLess;
    }

    public void setCashLess(Sum cashLess) {
        this.cashLess = cashLess;
    }

    /**
     * Null parts count as zero: cash 500 with cashLess null gives 500 + 0 = 500, and both null
     * gives 0; the result comes from Sum.add called on the cash side.
     */
    public Sum getIncome() {
        return (cash != null ? cash : new Sum(0)).add(cashLess != null ? cashLess : new Sum(0));
    }

    public FeeSum getProviderFee() {
        return providerFee;
    }

    public void setProviderFee(FeeSum providerFee) {
        this.providerFee = providerFee;
    }

    /**
     * Prints every field, providerFee included, using each value's own toString.
     */
    @Override
    public String toString() {
        return "SumResult{" +
                "out=" + out +
                ", outProv=" + outProv +
                ", commission=" + commission +
                ", change=" + change +
                ", cash=" + cash +
                ", cashLess=" + cashLess +
                ", providerFee=" + providerFee +
                '}';
    }
}

/*
 * Describes one provider deduction, mapped by JAXB into the given namespace with explicit element
 * names. The package-private no-argument constructor serves unmarshalling, and the public
 * constructor serves code that builds fees. There are no setters, so values change only through
 * JAXB.
 */
package ru.torteza.service.comission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Вычет провайдера: сумма вычета в копейках, его название и процент.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FeeSum", namespace = "http://soft-logic.ru")
public class FeeSum implements Serializable {

    static final long serialVersionUID = -6213047760532184587L;

    /**
     * Element names are fixed here, so renaming the Java fields does not change the XML.
     */
    @XmlElement(name = "fee")
    private int fee;
    @XmlElement(name = "feeName")
    private String feeName;
    @XmlElement(name = "feePercent")
    private double feePercent;

    /**
     * Для JAXB
     */
    FeeSum() {
    }

    /**
     * fee and feePercent are stored independently; nothing checks that the amount in kopecks
     * matches the percentage.
     */
    public FeeSum(int fee, String feeName, double feePercent) {
        this.fee = fee;
        this.feeName = feeName;
        this.feePercent = feePercent;
    }

    public int getFee() {
        return fee;
    }

    public String getFeeName() {
        return feeName;
    }

    public double getFeePercent() {
        return feePercent;
    }

    /**
     * Text for logs; a missing name prints as null.
     */
    @Override
    public String toString() {
        return "FeeSum{fee=" + fee + ", feeName=" + feeName + ", feePercent=" + feePercent + '}';
    }
}

/*
 * Value object for one currency rate, bound from XML attributes by field or built directly through
 * its constructor; it only stores values and computes nothing.
 */
package ru.torteza.reference.currency;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Курс валюты из справочников: rate за nominal единиц currency, действует с from; serviceId -
 * только для этой услуги (null - для всех).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CurrencyRate")
public class CurrencyRate implements Serializable {

    static final long serialVersionUID = 1L;
    @XmlAttribute(name = "currency")
    private String currency;
    @XmlAttribute(name = "from")
    private Date from;
    /**
     * Short, so a missing serviceId attribute stays null, the case that applies to all services.
     */
    @XmlAttribute(name = "serviceId")
    private Short serviceId;
    /**
     * Quoted per nominal units: rate 25.0 with nominal 100 means 0.25 for one unit.
     */
    @XmlAttribute(name = "rate")
    private double rate;
    /**
     * An absent nominal attribute leaves 0.
     */
    @XmlAttribute(name = "nominal")
    private int nominal;

    public CurrencyRate() {
    }

    public CurrencyRate(String currency, Date from, Short serviceId, double rate, int nominal) {
        this.currency = currency;
        this.from = from;
        this.serviceId = serviceId;
        this.rate = rate;
        this.nominal = nominal;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getFrom() {
        return from;
    }

    public Short getServiceId() {
        return serviceId;
    }

    public double getRate() {
        return rate;
    }

    public int getNominal() {
        return nominal;
    }
}

/*
 * Value object for a provider-side rate between two currencies, filled from XML attributes through
 * field access or through its constructor; it holds data only and performs no conversion itself.
 */
package ru.torteza.reference.currency;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Курс провайдера: сколько baseCurrency (rate за nominal) стоит единица currency, с from;
 * serviceId - только для этой услуги (null - для всех).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProviderCurrencyRate")
public class ProviderCurrencyRate implements Serializable {

    static final long serialVersionUID = 1L;
    /**
     * Currency in which the rate is expressed; the currency field below is the one being priced.
     */
    @XmlAttribute(name = "baseCurrency")
    private String baseCurrency;
    @XmlAttribute(name = "currency")
    private String currency;
    @XmlAttribute(name = "from")
    private Date from;
    /**
     * Short, so an absent attribute is null, meaning the rate applies to every service.
     */
    @XmlAttribute(name = "serviceId")
    private Short serviceId;
    /**
     * Amount of baseCurrency for nominal units of currency: rate 7.5 with nominal 10 means 0.75
     * baseCurrency for one unit.
     */
    @XmlAttribute(name = "rate")
    private double rate;
    @XmlAttribute(name = "nominal")
    private int nominal;

    public ProviderCurrencyRate() {
    }

    public ProviderCurrencyRate(String baseCurrency, String currency, Date from, Short serviceId, double rate, int nominal) {
        this.baseCurrency = baseCurrency;
        this.currency = currency;
        this.from = from;
        this.serviceId = serviceId;
        this.rate = rate;
        this.nominal = nominal;
    }

    public String getBaseCurrency() {
        return baseCurrency;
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

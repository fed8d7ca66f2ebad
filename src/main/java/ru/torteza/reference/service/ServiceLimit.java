/*
 * Carries the payment amount limit for one payment schema. JAXB fills the private fields, since no
 * constructor or setter sets them; callers read the schema number and the two Sum bounds through
 * the getters.
 */
package ru.torteza.reference.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * Ограничение суммы платежа для схемы оплаты paymentSchema (2 - банковская карта).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceLimit")
public class ServiceLimit implements Serializable {

    static final long serialVersionUID = 1L;
    private int paymentSchema;
    /**
     * Either bound may be null when its element is absent from the XML, because JAXB leaves
     * unmapped fields at their default.
     */
    private Sum minSum;
    private Sum maxSum;

    public int getPaymentSchema() {
        return paymentSchema;
    }

    public Sum getMinSum() {
        return minSum;
    }

    public Sum getMaxSum() {
        return maxSum;
    }
}

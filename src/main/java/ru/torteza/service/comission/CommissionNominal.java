/*
 * Pairs an integer nominal with a provider amount and binds both to XML through JAXB field access,
 * the nominal as an attribute and the amount as a pa element.
 */
package ru.torteza.service.comission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * equals is not overridden, so a HashSet of these keeps two entries with the same nominal as
 * distinct objects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommissionNominal")
public class CommissionNominal implements Serializable{

    @XmlAttribute(name = "nominal")
    private int nominal;

    @XmlElement(name="pa")
    private Sum providerAmount;

    public CommissionNominal(){

    }

    public CommissionNominal(int nominal, Sum providerAmount){
        this.nominal = nominal;
        this.providerAmount = providerAmount;
    }

    public int getNominal() {
        return nominal;
    }

    public void setNominal(int nominal) {
        this.nominal = nominal;
    }

    public Sum getProviderAmount() {
        return providerAmount;
    }

    public void setProviderAmount(Sum providerAmount) {
        this.providerAmount = providerAmount;
    }
}

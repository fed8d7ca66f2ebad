/*
 * A JAXB-bound dealer or provider record whose scalar details are XML attributes; the properties
 * map is the only field bound without XmlAttribute. Instances come either from JAXB, through the
 * no-arg constructor and direct field access, or from the five-argument constructor that takes the
 * receipt details. Readers go through getters, and getProperties hands out the live map, so
 * entries added by one caller are seen by every holder of the instance.
 */
package ru.torteza.reference.point;

import java.util.Date;
import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Дилер (агент) или поставщик услуги: реквизиты для чека и свойства из кабинета.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dealer")
public class Dealer implements Serializable {

    static final long serialVersionUID = 1L;
    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "contractNo")
    private String contractNo;
    /**
     * JAXB maps a Date attribute as an xsd:dateTime value; the field stays null when the attribute
     * is absent.
     */
    @XmlAttribute(name = "contractDate")
    private Date contractDate;
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "inn")
    private String inn;
    @XmlAttribute(name = "address")
    private String address;
    @XmlAttribute(name = "support")
    private String support;
    @XmlAttribute(name = "supportWorkTime")
    private String supportWorkTime;
    private HashMap<String, String> properties = new HashMap<String, String>();

    /**
     * JAXB needs this no-arg constructor.
     */
    public Dealer() {
    }

    /**
     * Leaves id at 0 and contractNo and contractDate at null, since only the receipt fields are
     * set.
     */
    public Dealer(String name, String inn, String address, String support, String supportWorkTime) {
        this.name = name;
        this.inn = inn;
        this.address = address;
        this.support = support;
        this.supportWorkTime = supportWorkTime;
    }

    public String getName() {
        return name;
    }

    public String getInn() {
        return inn;
    }

    public String getAddress() {
        return address;
    }

    public String getSupport() {
        return support;
    }

    public String getSupportWorkTime() {
        return supportWorkTime;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // Only name and inn appear, so two dealers that share those two values print the same.
        return "Dealer[name=" + name + ", inn=" + inn + "]";
    }

    public int getId() {
        return id;
    }

    public String getContractNo() {
        return contractNo;
    }

    public Date getContractDate() {
        return contractDate;
    }
}

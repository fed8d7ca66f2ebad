/*
 * Holds the texts of a service in one language as a serializable JAXB type. With FIELD access,
 * JAXB fills the private fields directly through the no-argument constructor; code can instead
 * fill them with the five-argument constructor.
 */
package ru.torteza.reference.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Названия и тексты услуги на одном языке.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceLang")
public class ServiceLang implements Serializable {

    static final long serialVersionUID = 1L;
    private String lang;
    private String name;
    private String printName;
    private String printText;
    private String warning;

    /**
     * JAXB needs this empty constructor to create the object before it sets the fields.
     */
    public ServiceLang() {
    }

    public ServiceLang(String lang, String name, String printName, String printText, String warning) {
        this.lang = lang;
        this.name = name;
        this.printName = printName;
        this.printText = printText;
        this.warning = warning;
    }

    /**
     * Of the five fields, only name has a getter here.
     */
    public String getName() {
        return name;
    }
}

/*
 * A JAXB-bound holder of a single bank name, read through getName. With field access, the name
 * maps to a child element and stays null when that element is absent.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Банк из справочников, печатается в чеке.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Bank")
public class Bank implements Serializable {

    static final long serialVersionUID = 1L;
    private String name;

    public String getName() {
        return name;
    }
}

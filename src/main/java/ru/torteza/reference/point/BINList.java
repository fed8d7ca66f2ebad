/*
 * A JAXB-bound card filter holding four strings, the iin and the valid, invalid and capture
 * values, which are read back through getters only. With field access and no XmlAttribute, each
 * field maps to a child element of the same name.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * PAN-фильтр банковских карт (BIN-ы): iin, допустимые, недопустимые и с захватом карты.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BINList")
public class BINList implements Serializable {

    static final long serialVersionUID = 1L;
    private String iin;
    private String valid;
    private String invalid;
    private String capture;

    /**
     * Empty constructor for JAXB, which fills the fields directly; any field it doesn't find stays
     * null.
     */
    public BINList() {
    }

    public BINList(String iin, String valid, String invalid, String capture) {
        this.iin = iin;
        this.valid = valid;
        this.invalid = invalid;
        this.capture = capture;
    }

    public String getIin() {
        return iin;
    }

    public String getValid() {
        return valid;
    }

    public String getInvalid() {
        return invalid;
    }

    public String getCapture() {
        return capture;
    }
}

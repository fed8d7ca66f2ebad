/*
 * Holds a payment system's name, web address, a flag and an optional short code, each bound to an
 * XML attribute through JAXB field access, and is also Java-serializable.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentSystem")
public class PaymentSystem implements Serializable {

    /**
     * A fixed serialization version keeps previously serialized instances readable as long as the
     * fields stay compatible.
     */
    final static long serialVersionUID = -1275438982152098290L;
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "www")
    private String www;
    @XmlAttribute(name = "plmp")
    private boolean processLessMinimumPayments;
    @XmlAttribute(name = "kService")
    private Short keeperChangeService;

    public PaymentSystem(String name, String www) {
        this.name = name;
        this.www = www;
    }

    /**
     * JAXB uses this no-argument constructor to create instances before filling fields from the
     * attributes.
     */
    public PaymentSystem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProcessLessMinimumPayments(boolean plmp) {
        this.processLessMinimumPayments = plmp;
    }

    public boolean isProcessLessMinimumPayments() {
        return this.processLessMinimumPayments;
    }

    public String getWww() {
        return www;
    }

    public void setWww(String www) {
        this.www = www;
    }

    public Short getKeeperChangeService() {
        return keeperChangeService;
    }

    public void setKeeperChangeService(Short keeperChangeService) {
        this.keeperChangeService = keeperChangeService;
    }

    @Override
    public String toString() {
        return "PaymentSystem{" + "name=" + name + ", www=" + www + ", processLessMinimumPayments="
                + processLessMinimumPayments + ", keeperChangeService=" + keeperChangeService + '}';
    }
}

/*
 * Holds one closed statistics period as a record that can be Java-serialized and mapped to XML
 * attributes with JAXB. StatisticStore fills it from its counters: the id, period bounds and
 * device class come through the constructor, and the counters are set afterwards. Equality and
 * hashing depend only on the id, the end date and the device class.
 */
package ru.torteza.hardware.device.cashin.validator.statistics;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB reads the fields directly, so the short attribute names below (or, tr, cr) are what appear
 * in the XML, not the getter names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statisticsNg")
public class Statistics implements Serializable {
    static final long serialVersionUID = -7142878273048881404L;
    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "from")
    private Date from;
    @XmlAttribute(name = "to")
    private Date to;
    @XmlAttribute(name = "class")
    private Short deviceClass;
    @XmlAttribute(name = "number")
    private Short number;
    @XmlAttribute(name = "or")
    private int opticReject;
    @XmlAttribute(name = "tr")
    private int transportReject;
    @XmlAttribute(name = "cr")
    private int commonReject;
    @XmlAttribute(name = "total")
    private int total;

    /**
     * No-argument constructor for JAXB and deserialization; it leaves every field null or zero.
     */
    public Statistics() {
    }

    /**
     * deviceClass carries the numeric code that StatisticStore passes from DeviceClass.getCode().
     */
    public Statistics(int id, Date from, Date to, Short deviceClass) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.deviceClass = deviceClass;
    }

    public int getCommonReject() {
        return commonReject;
    }

    public void setCommonReject(int commonReject) {
        this.commonReject = commonReject;
    }

    public int getOpticReject() {
        return opticReject;
    }

    public void setOpticReject(int opticReject) {
        this.opticReject = opticReject;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTransportReject() {
        return transportReject;
    }

    public void setTransportReject(int transportReject) {
        this.transportReject = transportReject;

    }

    public Date getFrom() {
        return from;

    }

    public Date getTo() {
        return to;
    }
    public Short getDeviceClass() {
        return deviceClass;
    }

    public int getId() {
        return id;
    }

   /**
    * Two records are equal when id, to and deviceClass match; from and the counters are ignored,
    * so records with the same end, id and class compare equal even when their counts differ.
    */
   @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Statistics other = (Statistics) obj;
        if (this.id != other.id) {
            return false;
        }
        // Null-safe comparison: equal references, including two nulls, pass; otherwise this.to
        // must be non-null and equal to other.to.
        if (this.to != other.to && (this.to == null || !this.to.equals(other.to))) {
            return false;
        }
        if (this.deviceClass != other.deviceClass && (this.deviceClass == null || !this.deviceClass.equals(other.deviceClass))) {
            return false;
        }
        return true;
    }

   @Override
    public int hashCode() {
        // Mixes the same three fields as equals, using multiplier 73, so equal records hash alike;
        // id 5 with null to and null class gives ((73*3+5)*73)*73 = 1193696.
        int hash = 3;
        hash = 73 * hash + this.id;
        hash = 73 * hash + (this.to != null ? this.to.hashCode() : 0);
        hash = 73 * hash + (this.deviceClass != null ? this.deviceClass.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // The total counter is printed under the label tries.
        return getClass().getSimpleName() + "[id=" + id + ", class=" + deviceClass + ", from=" +
                from + ", to=" + to + ", tries=" +
                total + ", optic=" + opticReject + ", transport="
                + transportReject + ", common=" + commonReject
                + "]";
    }
}

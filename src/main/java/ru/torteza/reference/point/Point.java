/*
 * A JAXB-bound description of one terminal. Identity, location, collector and access settings are
 * XML attributes, while an attribute map and a list of power schedules are bound as child
 * elements. Objects come from JAXB through the no-arg constructor or from the three-argument
 * constructor, and they are read through getters only.
 */
package ru.torteza.reference.point;

import java.util.HashMap;
import java.util.List;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Точка (терминал): номер, название, адрес установки и часовой пояс.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Point")
public class Point implements Serializable {

    static final long serialVersionUID = 1L;
    /**
     * Starts as an empty map, and getAttributes returns this same instance, so callers read and
     * add entries in place.
     */
    private HashMap<String, String> attributes = new HashMap<String, String>();
    @XmlAttribute(name = "cityCode")
    private String cityCode;
    @XmlAttribute(name = "collectorPassword")
    private String collectorPassword;
    /**
     * Integer rather than int, so a missing attribute reads as null, distinct from an explicit 0.
     */
    @XmlAttribute(name = "incassLimit")
    private Integer incassLimit;
    @XmlAttribute(name = "params")
    private String params;
    /**
     * Not initialized, so it is null unless JAXB fills it; callers must check it before iterating.
     */
    private List<PowerSchedule> powerSchedules;
    @XmlAttribute(name = "secretPhone")
    private String secretPhone;
    /**
     * Reads false when the attribute is absent.
     */
    @XmlAttribute(name = "cashoutErrorLock")
    private boolean cashoutErrorLock;
    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "address")
    private String address;
    /**
     * Идентификатор часового пояса (TimeZone.getTimeZone), null - пояс JVM.
     */
    @XmlAttribute(name = "timeZone")
    private String timeZone;

    /**
     * JAXB needs this no-arg constructor.
     */
    public Point() {
    }

    /**
     * Sets only id, name and address. The map stays empty, the schedules stay null and the other
     * fields keep their defaults.
     */
    public Point(int id, String name, String address) {
        this.id = id;
        this.name = name;
        this.address = address;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getTimeZone() {
        return timeZone;
    }

    @Override
    public String toString() {
        return "Point[id=" + id + ", name=" + name + ", address=" + address + "]";
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getCollectorPassword() {
        return collectorPassword;
    }

    public Integer getIncassLimit() {
        return incassLimit;
    }

    public String getParams() {
        return params;
    }

    public List<PowerSchedule> getPowerSchedules() {
        return powerSchedules;
    }

    public String getSecretPhone() {
        return secretPhone;
    }

    public boolean isCashoutErrorLock() {
        return cashoutErrorLock;
    }
}

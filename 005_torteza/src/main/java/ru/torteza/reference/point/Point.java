package ru.torteza.reference.point;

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
}

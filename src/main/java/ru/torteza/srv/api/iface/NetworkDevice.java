/*
 * Serializable JAXB bean describing one network device of the terminal by name, address and MAC,
 * all held as plain strings.
 */
package ru.torteza.srv.api.iface;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Сетевое устройство терминала.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NetworkDevice implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Stored exactly as given with no format check; the same holds for mac.
     */
    private String address;
    private String mac;

    /**
     * Leaves all three strings null.
     */
    public NetworkDevice() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}

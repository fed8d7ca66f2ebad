/*
 * Serializable JAXB bean for one device state report, sent in batches through
 * DeviceStatusInterface.sendStatuses: a short device class, integer state and flags, and a date.
 */
package ru.torteza.srv.api.status;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Состояние устройства терминала.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A short, so class codes must fit in 16 signed bits.
     */
    private short deviceClass;
    private int state;
    private int flags;
    /**
     * No constructor sets the date; it stays null until setDate is called.
     */
    private Date date;

    public DeviceStatus() {
    }

    /**
     * Leaves flags at 0, the same result as the three-argument form called with flags 0.
     */
    public DeviceStatus(short deviceClass, int state) {
        this.deviceClass = deviceClass;
        this.state = state;
    }

    public DeviceStatus(short deviceClass, int state, int flags) {
        this.deviceClass = deviceClass;
        this.state = state;
        this.flags = flags;
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(short deviceClass) {
        this.deviceClass = deviceClass;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Состояние кассеты диспенсера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BoxStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private short boxNumber;
    private Date date;
    private short deviceClass;
    private short deviceNumber;
    private int status;

    public BoxStatus() {
    }

    public short getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(short boxNumber) {
        this.boxNumber = boxNumber;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(short deviceClass) {
        this.deviceClass = deviceClass;
    }

    public short getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(short deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

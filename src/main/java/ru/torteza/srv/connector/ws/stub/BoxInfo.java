package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;

/**
 * Сведения о кассете диспенсера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BoxInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private short boxNumber;
    private Sum nominal;
    private Date date;

    public BoxInfo() {
    }

    public short getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(short boxNumber) {
        this.boxNumber = boxNumber;
    }

    public Sum getNominal() {
        return nominal;
    }

    public void setNominal(Sum nominal) {
        this.nominal = nominal;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

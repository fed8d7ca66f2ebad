package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Количество купюр в кассете диспенсера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BoxAmount implements Serializable {

    private static final long serialVersionUID = 1L;

    private short boxNumber;
    private int amount;
    private Date date;

    public BoxAmount() {
    }

    public short getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(short boxNumber) {
        this.boxNumber = boxNumber;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Запрос суммы платежей клиента.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientPaymentRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String account;
    private short point;
    private short sid;
    private int idPromo;
    private int sum;
    private Date lastPayment;

    public ClientPaymentRequest() {
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public short getPoint() {
        return point;
    }

    public void setPoint(short point) {
        this.point = point;
    }

    public short getSid() {
        return sid;
    }

    public void setSid(short sid) {
        this.sid = sid;
    }

    public int getIdPromo() {
        return idPromo;
    }

    public void setIdPromo(int idPromo) {
        this.idPromo = idPromo;
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public Date getLastPayment() {
        return lastPayment;
    }

    public void setLastPayment(Date lastPayment) {
        this.lastPayment = lastPayment;
    }
}

package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Регистрация бонуса.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BonusRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String account;
    private int idBonus;
    private int sum;
    private Date lastPayment;

    public BonusRequest() {
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getIdBonus() {
        return idBonus;
    }

    public void setIdBonus(int idBonus) {
        this.idBonus = idBonus;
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

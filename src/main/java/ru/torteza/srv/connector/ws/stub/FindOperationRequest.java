/*
 * Request body for searching a payment, held as plain JAXB-bound fields with no logic of its own.
 * Field access means JAXB reads and writes the private fields directly, so setters are skipped
 * during unmarshalling and each field's name is its XML element name.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Поиск платежа.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FindOperationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Wrapper types such as Short and Integer stay null when unset, so JAXB omits the element
     * instead of sending zero.
     */
    private Short point;
    private String account;
    private Integer check;
    private String date;
    private Integer sum;
    private String bigCheck;

    public FindOperationRequest() {
    }

    public Short getPoint() {
        return point;
    }

    public void setPoint(Short point) {
        this.point = point;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Integer getCheck() {
        return check;
    }

    public void setCheck(Integer check) {
        this.check = check;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getSum() {
        return sum;
    }

    public void setSum(Integer sum) {
        this.sum = sum;
    }

    public String getBigCheck() {
        return bigCheck;
    }

    public void setBigCheck(String bigCheck) {
        this.bigCheck = bigCheck;
    }
}

/*
 * Serializable JAXB bean for one modem snapshot, sent through ModemInterface.sendModemState. It
 * groups model, signal level, an Operator, IMEI, IMSI and balance; the six-argument constructor
 * fills every field at once, while the empty one serves JAXB and setter-based filling.
 */
package ru.torteza.srv.api.modem;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Состояние модема: модель, уровень сигнала, оператор, IMEI, IMSI, баланс.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ModemState implements Serializable {

    private static final long serialVersionUID = 1L;

    private String model;
    /**
     * Plain int with no range enforced here; an unset level reads 0.
     */
    private int signalLevel;
    /**
     * Nested Operator bean, written as a child element; null when not set.
     */
    private Operator operator;
    private String imei;
    private String imsi;
    /**
     * Kept as text rather than a number, so whatever string is supplied is passed on unparsed.
     */
    private String balance;

    public ModemState() {
    }

    /**
     * Argument order matters: imei comes before imsi and both are strings, so swapping them still
     * compiles.
     */
    public ModemState(String model, int signalLevel, Operator operator, String imei, String imsi, String balance) {
        this.model = model;
        this.signalLevel = signalLevel;
        this.operator = operator;
        this.imei = imei;
        this.imsi = imsi;
        this.balance = balance;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }
}

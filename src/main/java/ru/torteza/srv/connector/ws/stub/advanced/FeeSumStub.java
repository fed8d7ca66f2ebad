/*
 * Holds fee details from a provider: an int fee amount, a name and a percentage as a double.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Комиссия провайдера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FeeSumStub implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * fee and feePercent are stored independently, and nothing here computes one from the other;
     * both default to 0 when absent.
     */
    private int fee;
    private String feeName;
    private double feePercent;

    public FeeSumStub() {
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public String getFeeName() {
        return feeName;
    }

    public void setFeeName(String feeName) {
        this.feeName = feeName;
    }

    public double getFeePercent() {
        return feePercent;
    }

    public void setFeePercent(double feePercent) {
        this.feePercent = feePercent;
    }
}

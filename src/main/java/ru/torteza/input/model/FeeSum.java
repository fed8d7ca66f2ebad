/*
 * A mutable holder for a provider deduction: an int fee, its name and a percentage stored as a
 * double. Each is set on its own, so nothing keeps the fee and the percent consistent with each
 * other.
 */
package ru.torteza.input.model;

import java.io.Serializable;

/**
 * Вычет поставщика, заданный сценарием или сервером.
 */
public class FeeSum implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Defaults are 0, null and 0.0 until set.
     */
    private int fee;
    private String feeName;
    private double feePercent;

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

    @Override
    public String toString() {
        return "FeeSum [fee=" + fee + ", feeName='" + feeName + "', feePercent=" + feePercent + "]";
    }
}

package ru.torteza.input.model;

import java.io.Serializable;

/**
 * Сумма в минимальных единицах (копейках): sum * 10^-fractionDigits.
 */
public class TransactionSum implements Serializable {

    static final long serialVersionUID = 1L;

    private static final int FRACTION_DIGITS = 2;

    private final long sum;

    /**
     * @param sum сумма в копейках
     */
    public TransactionSum(long sum) {
        this.sum = sum;
    }

    /**
     * @param units сумма в рублях (например 12.5)
     */
    public TransactionSum(float units) {
        this.sum = Math.round(units * Math.pow(10, FRACTION_DIGITS));
    }

    public long getSum() {
        return sum;
    }

    public int getFractionDigits() {
        return FRACTION_DIGITS;
    }

    @Override
    public String toString() {
        return "TransactionSum [sum=" + sum + ", fractionDigits=" + FRACTION_DIGITS + "]";
    }
}

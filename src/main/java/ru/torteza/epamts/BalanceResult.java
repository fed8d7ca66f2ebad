/*
 * Immutable pair of a success flag and a numeric balance, set only through the constructor.
 */
package ru.torteza.epamts;

public class BalanceResult {
    private boolean result;
    private double balance;

    public BalanceResult(boolean result, double balance) {
        this.result = result;
        this.balance = balance;
    }

    public double getBalance() {
        return balance;
    }

    public boolean isResult() {
        return result;
    }

    @Override
    public String toString() {
        return "BalanceResult{" + "result=" + result + ",balance=" + balance + '}';
    }



}

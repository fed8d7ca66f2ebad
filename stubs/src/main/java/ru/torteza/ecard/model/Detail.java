/*
 * STAND-IN for the e-card transport module (not in the code): the card of an operation, its
 * balance and the operation's sum (minor units).
 */
package ru.torteza.ecard.model;

public class Detail {

    private final String cardNumber;
    private final long balance;
    private final int sum;

    public Detail(String cardNumber, long balance, int sum) {
        this.cardNumber = cardNumber;
        this.balance = balance;
        this.sum = sum;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public long getBalance() {
        return balance;
    }

    public int getSum() {
        return sum;
    }

    @Override
    public String toString() {
        return "Detail[card=" + cardNumber + ", balance=" + balance + ", sum=" + sum + "]";
    }
}

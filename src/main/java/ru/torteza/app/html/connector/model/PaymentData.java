/*
 * Plain bean for one payment from a payment call: the list of entered input elements, the payment
 * sum and the commission sum. Every field starts null and is read and written only through the
 * accessors, and toString prints the commission under the label sumComm.
 */
package ru.torteza.app.html.connector.model;

import java.util.List;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;

/**
 * Один платеж из вызова payment: введенные данные, сумма и комиссия.
 */
public class PaymentData {

    private List<InputElement> data;
    private Sum sum;
    private Sum sumСomm;

    public List<InputElement> getData() {
        return data;
    }

    public void setData(List<InputElement> data) {
        this.data = data;
    }

    public Sum getSum() {
        return sum;
    }

    public void setSum(Sum sum) {
        this.sum = sum;
    }

    public Sum getSumСomm() {
        return sumСomm;
    }

    public void setSumСomm(Sum sumСomm) {
        this.sumСomm = sumСomm;
    }

    @Override
    public String toString() {
        return "PaymentData{data=" + data + ", sum=" + sum + ", sumComm=" + sumСomm + '}';
    }
}

package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;

/**
 * Запрос активации cash-back карты.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ActivationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pin;
    private Sum sum;
    private Sum maxSum;
    private int number;

    public ActivationRequest() {
    }

    public ActivationRequest(String pin, Sum sum, Sum maxSum, int number) {
        this.pin = pin;
        this.sum = sum;
        this.maxSum = maxSum;
        this.number = number;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Sum getSum() {
        return sum;
    }

    public void setSum(Sum sum) {
        this.sum = sum;
    }

    public Sum getMaxSum() {
        return maxSum;
    }

    public void setMaxSum(Sum maxSum) {
        this.maxSum = maxSum;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}

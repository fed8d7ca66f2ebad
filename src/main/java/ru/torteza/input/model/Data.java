/*
 * One row of entered service data: a list of input elements plus an optional sum, nested data and
 * fee, each with a plain getter and setter. Every type it holds is itself Serializable, so the
 * whole row can be serialized.
 */
package ru.torteza.input.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Набор введенных значений (строка данных сервиса): элементы, сумма, вложенные данные, вычет.
 */
public class Data implements Serializable {

    static final long serialVersionUID = 1L;

    private List<InputElement> elements;
    private TransactionSum sum;
    private NestedData nestedData;
    private FeeSum feeSum;

    public Data() {
        // Starts with an empty LinkedList so elements can be added at once; the sum, nested data
        // and fee stay null until set.
        this(new LinkedList<InputElement>());
    }

    public Data(List<InputElement> elements) {
        // The list is kept as given, not copied, so a null list stays null and the caller's later
        // changes show here.
        this.elements = elements;
    }

    public List<InputElement> getElements() {
        return elements;
    }

    public void setElements(List<InputElement> elements) {
        this.elements = elements;
    }

    public TransactionSum getSum() {
        return sum;
    }

    public void setSum(TransactionSum sum) {
        this.sum = sum;
    }

    public NestedData getNestedData() {
        return nestedData;
    }

    public void setNestedData(NestedData nestedData) {
        this.nestedData = nestedData;
    }

    public FeeSum getFeeSum() {
        return feeSum;
    }

    public void setFeeSum(FeeSum feeSum) {
        this.feeSum = feeSum;
    }

    @Override
    public String toString() {
        // Elements print through their own toString, so PRIVATE values appear masked in logs.
        return "Data [elements=" + elements + ", sum=" + sum + ", nestedData=" + nestedData + ", feeSum=" + feeSum + "]";
    }
}

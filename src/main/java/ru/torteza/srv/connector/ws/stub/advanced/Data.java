/*
 * Holds one node of provider data: a list of InputElement fields, a transaction sum, a fee sum and
 * an optional NestedDataStub. NestedDataStub holds a list of Data, so nodes form a tree. Code that
 * walks it goes from data into each child Data and stops where data is null.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;

/**
 * Данные провайдера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Data implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<InputElement> elements;
    private TransactionSumStub sum;
    /**
     * This field and NestedDataStub's list share the name data, so data.getData().getData() steps
     * one level down the tree.
     */
    private NestedDataStub data;
    private FeeSumStub feeSum;

    public Data() {
    }

    public List<InputElement> getElements() {
        return elements;
    }

    public void setElements(List<InputElement> elements) {
        this.elements = elements;
    }

    public TransactionSumStub getSum() {
        return sum;
    }

    public void setSum(TransactionSumStub sum) {
        this.sum = sum;
    }

    public NestedDataStub getData() {
        return data;
    }

    public void setData(NestedDataStub data) {
        this.data = data;
    }

    public FeeSumStub getFeeSum() {
        return feeSum;
    }

    public void setFeeSum(FeeSumStub feeSum) {
        this.feeSum = feeSum;
    }
}

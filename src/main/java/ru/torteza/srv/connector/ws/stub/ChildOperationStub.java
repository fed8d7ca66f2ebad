package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;
import ru.torteza.srv.connector.ws.stub.advanced.InputElement;

/**
 * Часть группового платежа.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ChildOperationStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private short sid;
    private Sum sumOutcome;
    private Map<String, String> form;
    private Sum commission;
    private int idOperation;
    private int checkNumber;
    private Map<String, String> titles;
    private Map<String, String> views;
    private List<InputElement> inputElements;

    public ChildOperationStub() {
    }

    public ChildOperationStub(short sid, Sum sumOutcome, Map<String, String> form, Sum commission, int idOperation, int checkNumber) {
        this.sid = sid;
        this.sumOutcome = sumOutcome;
        this.form = form;
        this.commission = commission;
        this.idOperation = idOperation;
        this.checkNumber = checkNumber;
    }

    public short getSid() {
        return sid;
    }

    public void setSid(short sid) {
        this.sid = sid;
    }

    public Sum getSumOutcome() {
        return sumOutcome;
    }

    public void setSumOutcome(Sum sumOutcome) {
        this.sumOutcome = sumOutcome;
    }

    public Map<String, String> getForm() {
        return form;
    }

    public void setForm(Map<String, String> form) {
        this.form = form;
    }

    public Sum getCommission() {
        return commission;
    }

    public void setCommission(Sum commission) {
        this.commission = commission;
    }

    public int getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(int idOperation) {
        this.idOperation = idOperation;
    }

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public Map<String, String> getViews() {
        return views;
    }

    public void setViews(Map<String, String> views) {
        this.views = views;
    }

    public List<InputElement> getInputElements() {
        return inputElements;
    }

    public void setInputElements(List<InputElement> inputElements) {
        this.inputElements = inputElements;
    }
}

/*
 * A group payment as sent to the server: one parent record with form data, commission and service
 * ids, the cash keeper, optional pin code data, the computed SumResult and a list of child
 * operations. All state sits in fields that JAXB binds directly, and each accessor only reads or
 * replaces one field. Getters return the stored map, list or object itself, so a caller that
 * mutates them changes this payment.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ws.stub.advanced.InputElement;

/**
 * Групповой платеж для сервера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupOperationStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private String feHash;
    /**
     * checkNumber and the id fields are primitive ints, so they default to 0 and are always
     * marshalled; on the wire 0 cannot be told apart from unset.
     */
    private int checkNumber;
    /**
     * java.util.Date maps to an xs:dateTime element under JAXB, and a null date is left out.
     */
    private Date date;
    /**
     * form, views and titles are String-to-String maps that JAXB writes as key/value entry lists;
     * a null map is omitted.
     */
    private Map<String, String> form;
    private Map<String, String> views;
    private Map<String, String> titles;
    private List<InputElement> inputElements;
    private int paymentTool;
    private int idCommission;
    private int idOperation;
    private int idService;
    /**
     * KeeperStub is also the keeper type of OperationStub, OperationCopy and MoneyCollectionStub,
     * so a change to its fields alters all four messages.
     */
    private KeeperStub keeper;
    private String pinCode;
    private Sum pinCodeNominal;
    private SumResult sumResult;
    /**
     * The child list is stored exactly as given, null included, and each child is nested as a full
     * object.
     */
    private List<ChildOperationStub> childs;

    public GroupOperationStub() {
    }

    public String getFeHash() {
        return feHash;
    }

    public void setFeHash(String feHash) {
        this.feHash = feHash;
    }

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Map<String, String> getForm() {
        return form;
    }

    public void setForm(Map<String, String> form) {
        this.form = form;
    }

    public Map<String, String> getViews() {
        return views;
    }

    public void setViews(Map<String, String> views) {
        this.views = views;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public List<InputElement> getInputElements() {
        return inputElements;
    }

    public void setInputElements(List<InputElement> inputElements) {
        this.inputElements = inputElements;
    }

    public int getPaymentTool() {
        return paymentTool;
    }

    public void setPaymentTool(int paymentTool) {
        this.paymentTool = paymentTool;
    }

    public int getIdCommission() {
        return idCommission;
    }

    public void setIdCommission(int idCommission) {
        this.idCommission = idCommission;
    }

    public int getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(int idOperation) {
        this.idOperation = idOperation;
    }

    public int getIdService() {
        return idService;
    }

    public void setIdService(int idService) {
        this.idService = idService;
    }

    public KeeperStub getKeeper() {
        return keeper;
    }

    public void setKeeper(KeeperStub keeper) {
        this.keeper = keeper;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public Sum getPinCodeNominal() {
        return pinCodeNominal;
    }

    public void setPinCodeNominal(Sum pinCodeNominal) {
        this.pinCodeNominal = pinCodeNominal;
    }

    public SumResult getSumResult() {
        return sumResult;
    }

    public void setSumResult(SumResult sumResult) {
        this.sumResult = sumResult;
    }

    public List<ChildOperationStub> getChilds() {
        return childs;
    }

    public void setChilds(List<ChildOperationStub> childs) {
        this.childs = childs;
    }
}

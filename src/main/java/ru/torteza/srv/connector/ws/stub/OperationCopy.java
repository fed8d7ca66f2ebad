/*
 * Copy of a payment as returned by the server: check number, operation id, commission, service,
 * computed SumResult, point, dealer, date, keeper, pin code data and the payment form maps.
 * Compared with OperationStub, it carries whole Commission and Service objects where OperationStub
 * has int ids, adds Point and Dealer, and has no change, flags or cashless data.
 * OperationCopyResult holds an array of these.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ws.stub.advanced.InputElement;

/**
 * Копия платежа с сервера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OperationCopy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * checkNumber and idOperation are ints that default to 0, so a copy built without them still
     * marshals both as 0.
     */
    private int checkNumber;
    private Commission commission;
    private int idOperation;
    private String pinCode;
    /**
     * pinCodeNominal is a Sum that goes with pinCode by name, but either one can be null on its
     * own.
     */
    private Sum pinCodeNominal;
    private Service service;
    private SumResult sumResult;
    /**
     * point and dealer are held as whole objects rather than ids.
     */
    private ru.torteza.reference.point.Point point;
    private ru.torteza.reference.point.Dealer dealer;
    /**
     * The operation date maps to xs:dateTime, and a null date is left out.
     */
    private Date date;
    private KeeperStub keeper;
    /**
     * form, titles and views keep whatever map instance is set, so the caller that filled a map
     * still shares it after setForm, setTitles or setViews.
     */
    private Map<String, String> form;
    private Map<String, String> titles;
    private Map<String, String> views;
    /**
     * inputElements uses the same InputElement type as OperationStub and GroupOperationStub.
     */
    private List<InputElement> inputElements;

    public OperationCopy() {
    }

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public Commission getCommission() {
        return commission;
    }

    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    public int getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(int idOperation) {
        this.idOperation = idOperation;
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

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public SumResult getSumResult() {
        return sumResult;
    }

    public void setSumResult(SumResult sumResult) {
        this.sumResult = sumResult;
    }

    public ru.torteza.reference.point.Point getPoint() {
        return point;
    }

    public void setPoint(ru.torteza.reference.point.Point point) {
        this.point = point;
    }

    public ru.torteza.reference.point.Dealer getDealer() {
        return dealer;
    }

    public void setDealer(ru.torteza.reference.point.Dealer dealer) {
        this.dealer = dealer;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public KeeperStub getKeeper() {
        return keeper;
    }

    public void setKeeper(KeeperStub keeper) {
        this.keeper = keeper;
    }

    public Map<String, String> getForm() {
        return form;
    }

    public void setForm(Map<String, String> form) {
        this.form = form;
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

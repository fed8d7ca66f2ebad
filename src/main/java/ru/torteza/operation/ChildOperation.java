/*
 * Holds one payment of a group operation: its service, payout and fee sums, optional operation and
 * check numbers, and four insertion-ordered maps of form data. The getters hand out the live maps,
 * so callers fill and read them in place. The copy constructor gives each copy its own maps, so
 * adding or removing keys on one leaves the other unchanged.
 */
package ru.torteza.operation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.reference.service.Service;

/**
 * Платеж внутри групповой операции.
 */
public class ChildOperation implements Serializable {

    static final long serialVersionUID = 1L;

    private Service service;
    /** Сумма к зачислению */
    private Sum sumOutcome;
    /** Комиссия платежа, может быть null */
    private Sum commission;
    /** Номер операции и номер чека, могут быть null */
    private Integer idOperation;
    private Integer checkNumber;
    /**
     * LinkedHashMap iterates in the order keys were first put, so form, views, titles and inputs
     * come back in entry order.
     */
    private Map<String, String> form = new LinkedHashMap<String, String>();
    private Map<String, String> views = new LinkedHashMap<String, String>();
    private Map<String, String> titles = new LinkedHashMap<String, String>();
    /** Элементы ввода */
    private Map<String, InputElement> inputElements = new LinkedHashMap<String, InputElement>();

    public ChildOperation(Service service, Sum sumOutcome, Sum commission, Integer idOperation, Integer checkNumber) {
        this.service = service;
        this.sumOutcome = sumOutcome;
        this.commission = commission;
        this.idOperation = idOperation;
        this.checkNumber = checkNumber;
    }

    /**
     * Копия: карты новые, их значения, услуга и суммы общие.
     */
    public ChildOperation(ChildOperation oth) {
        // Delegating runs the field initialisers, which create empty maps; the next lines replace
        // them with maps holding the other object's entries in the same order.
        this(oth.service, oth.sumOutcome, oth.commission, oth.idOperation, oth.checkNumber);
        this.form = new LinkedHashMap<String, String>(oth.form);
        this.views = new LinkedHashMap<String, String>(oth.views);
        this.titles = new LinkedHashMap<String, String>(oth.titles);
        this.inputElements = new LinkedHashMap<String, InputElement>(oth.inputElements);
    }

    public Service getService() {
        return service;
    }

    public Sum getSumOutcome() {
        return sumOutcome;
    }

    public Sum getCommission() {
        return commission;
    }

    public Integer getIdOperation() {
        return idOperation;
    }

    public Integer getCheckNumber() {
        return checkNumber;
    }

    /**
     * Returns the map itself, not a copy, so changes made through it show up in this operation.
     */
    public Map<String, String> getForm() {
        return form;
    }

    public Map<String, String> getViews() {
        return views;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public Map<String, InputElement> getInputElements() {
        return inputElements;
    }
}

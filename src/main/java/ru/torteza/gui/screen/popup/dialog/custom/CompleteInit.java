/*
 * Holds nine values that are passed around together: account, service, commission, sum result, a
 * free-form data map, locale, start date, cash source and menu item. Every field has a plain
 * getter and setter and may be null. The no-argument constructor leaves every field null, to be
 * filled in through the setters.
 */
package ru.torteza.gui.screen.popup.dialog.custom;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

public class CompleteInit {
    private String account;
    private Service service;
    private Commission commission;
    private SumResult sumResult;
    /**
     * The map is stored by reference, not copied, so changes the caller makes to it later show
     * through getData.
     */
    private Map<String, Object> data;
    private Locale locale;
    /**
     * The Date object passed in is kept as it is, so changing that Date elsewhere also changes
     * this holder's value.
     */
    private Date dateOfStartPayment;
    private String cashSource;
    private MenuItem menuItem;

    public CompleteInit() {
    }

    /**
     * Arguments are stored as given, with no null checks, in the same order as the fields are
     * declared.
     */
    public CompleteInit(String account, Service service, Commission commission, SumResult sumResult, Map<String, Object> data, Locale locale, Date dateOfStartPayment, String cashSource, MenuItem menuItem) {
        this.account = account;
        this.service = service;
        this.commission = commission;
        this.sumResult = sumResult;
        this.data = data;
        this.locale = locale;
        this.dateOfStartPayment = dateOfStartPayment;
        this.cashSource = cashSource;
        this.menuItem = menuItem;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Commission getCommission() {
        return commission;
    }

    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    /**
     * Returns the live map, so entries added through it are seen by every later reader of this
     * holder.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public SumResult getSumResult() {
        return sumResult;
    }

    public void setSumResult(SumResult sumResult) {
        this.sumResult = sumResult;
    }

    public Date getDateOfStartPayment() {
        return dateOfStartPayment;
    }

    public void setDateOfStartPayment(Date dateOfStartPayment) {
        this.dateOfStartPayment = dateOfStartPayment;
    }

    public String getCashSource() {
        return cashSource;
    }

    public void setCashSource(String cashSource) {
        this.cashSource = cashSource;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    @Override
    public String toString() {
        // Builds a debug string from each field's own toString, so a null field prints as "null"
        // and the map and date use their standard formats.
        return "CompleteInit{" +
                "account=" + account +
                ", service=" + service +
                ", commission=" + commission +
                ", sumResult=" + sumResult +
                ", data=" + data +
                ", locale=" + locale +
                ", dateOfStartPayment=" + dateOfStartPayment +
                ", cashSource=" + cashSource +
                ", menuItem=" + menuItem +
                '}';
    }
}

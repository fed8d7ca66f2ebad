/*
 * Mutable bean for one custom print job: a template name, a map of values for it, and reference
 * objects for the service, bank, payment system, dealer and point. Every field is set and read
 * through plain accessors, with no checks, so any of them may be null when read.
 */
package ru.torteza.hardware.device.print;

import java.util.Map;

import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;

/**
 * Произвольный документ: имя шаблона, данные для него и, при наличии, услуга. Реквизиты дилера,
 * точки, банка и платежной системы заполняет очередь печати.
 */
public class CustomData {

    private String template;
    /**
     * Values keyed by name for the template; the setter keeps the caller's map reference, so later
     * changes to that map show through here.
     */
    private Map<String, Object> customData;
    private Service service;
    private Bank bank;
    private PaymentSystem paymentSystem;
    private Dealer dealer;
    private Point point;

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(PaymentSystem paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    /**
     * Shows only the template and data map, so the service and requisite objects never appear in
     * log output.
     */
    @Override
    public String toString() {
        return "CustomData[template=" + template + ", data=" + customData + "]";
    }
}

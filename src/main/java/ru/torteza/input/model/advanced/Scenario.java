/*
 * Holds one service scenario as a serializable bean: screen descriptions keyed by id, the ids of
 * the first screen for a normal start, a start with supplied data and a payment-template start,
 * plus settings for prefill keys, the change number, the smart-card handler and payment.
 * getScreenById looks a screen up in the screens map, so a start id is useful only if a screen
 * with that key was put there. The properties are plain, with no checks, and each setter stores
 * the reference it is given.
 */
package ru.torteza.input.model.advanced;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Сценарий услуги: экраны с действиями по id, первый экран (обычный, при переданных данных и
 * для шаблона платежа), ключи данных для предзаполнения, номер сдачи, обработчик смарт-карт и
 * параметры оплаты.
 */
public class Scenario implements Serializable {

    /**
     * Fixed version id; changing it makes scenarios serialized earlier unreadable.
     */
    public static final long serialVersionUID = 0L;

    /**
     * LinkedHashMap keeps screens in insertion order, so iteration and toString list the ids in
     * the order they were added.
     */
    private Map<String, AdvancedScreenDescription> screens = new LinkedHashMap<String, AdvancedScreenDescription>();
    private String begin;
    private String beginProcess;
    private String beginTemplate;
    private List<String> prefillItem;
    private String changeNumber;
    private String cardHandler;
    private PaymentParams paymentParams;

    public Map<String, AdvancedScreenDescription> getScreens() {
        return screens;
    }

    /**
     * Pass a non-null map, because getScreenById and toString dereference it without a check.
     */
    public void setScreens(Map<String, AdvancedScreenDescription> screens) {
        this.screens = screens;
    }

    /**
     * Returns null when no screen has this id.
     */
    public AdvancedScreenDescription getScreenById(String id) {
        return screens.get(id);
    }

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public String getBeginProcess() {
        return beginProcess;
    }

    public void setBeginProcess(String beginProcess) {
        this.beginProcess = beginProcess;
    }

    public String getBeginTemplate() {
        return beginTemplate;
    }

    public void setBeginTemplate(String beginTemplate) {
        this.beginTemplate = beginTemplate;
    }

    public List<String> getPrefillItem() {
        return prefillItem;
    }

    public void setPrefillItem(List<String> prefillItem) {
        this.prefillItem = prefillItem;
    }

    public String getChangeNumber() {
        return changeNumber;
    }

    public void setChangeNumber(String changeNumber) {
        this.changeNumber = changeNumber;
    }

    public String getCardHandler() {
        return cardHandler;
    }

    public void setCardHandler(String cardHandler) {
        this.cardHandler = cardHandler;
    }

    public PaymentParams getPaymentParams() {
        return paymentParams;
    }

    public void setPaymentParams(PaymentParams paymentParams) {
        this.paymentParams = paymentParams;
    }

    @Override
    public String toString() {
        // Only the screen ids are printed, not the screen descriptions, which keeps log lines
        // short.
        return "Scenario{begin=" + begin + ", screens=" + screens.keySet() + ", paymentParams=" + paymentParams + '}';
    }
}

/*
 * Mutable settings for a script payment. The booleans default to false and the strings to null
 * until they are set. None of the fields is checked here, so the meaning of each value rests with
 * the code that reads it.
 */
package ru.torteza.input.model.advanced;

import java.io.Serializable;

/**
 * Параметры оплаты сценария: key - имя переменной с корзиной (списком Data), тип распределения
 * суммы, возврат, один чек на все платежи, приоритет данных корзины над данными модуля.
 */
public class PaymentParams implements Serializable {

    public static final long serialVersionUID = 0L;

    /**
     * The name of the context variable that holds the cart list, not the list itself.
     */
    private String key;
    /**
     * Kept as free text, so any check on its allowed values happens in the code that reads it.
     */
    private String distributionType;
    private boolean allowReturn;
    private boolean singleCheck;
    private boolean firstParamsContext;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(String distributionType) {
        this.distributionType = distributionType;
    }

    public boolean isAllowReturn() {
        return allowReturn;
    }

    public void setAllowReturn(boolean allowReturn) {
        this.allowReturn = allowReturn;
    }

    public boolean isSingleCheck() {
        return singleCheck;
    }

    public void setSingleCheck(boolean singleCheck) {
        this.singleCheck = singleCheck;
    }

    public boolean isFirstParamsContext() {
        return firstParamsContext;
    }

    public void setFirstParamsContext(boolean firstParamsContext) {
        this.firstParamsContext = firstParamsContext;
    }

    @Override
    public String toString() {
        // firstParamsContext is left out of this text, so two objects that differ only in that
        // field produce the same string.
        return "PaymentParams{key=" + key + ", distributionType=" + distributionType + ", allowReturn=" + allowReturn
                + ", singleCheck=" + singleCheck + '}';
    }
}

/*
 * Holds three independent yes/no flags for a payment in progress: whether a payment template is
 * being used, whether one should be created, and whether input should be skipped. All three start
 * false, and reset clears them together.
 */
package ru.torteza.app.state;

import java.io.Serializable;

public class PaymentTemplateState implements Serializable {

    private boolean usingPaymentTemplate, createPaymentTemplate, skipInput;

    public boolean isUsingPT() {
        return usingPaymentTemplate;
    }

    public void setUsingPT(boolean usingPaymentTemplate) {
        this.usingPaymentTemplate = usingPaymentTemplate;
    }

    public boolean isCreatePT() {
        return createPaymentTemplate;
    }

    public void setCreatePT(boolean createPaymentTemplate) {
        this.createPaymentTemplate = createPaymentTemplate;
    }

    public boolean isSkipInput() {
        return skipInput;
    }

    public void setSkipInput(boolean skipInput) {
        this.skipInput = skipInput;
    }

    public void reset() {
        usingPaymentTemplate = false;
        createPaymentTemplate = false;
        skipInput = false;
    }
}

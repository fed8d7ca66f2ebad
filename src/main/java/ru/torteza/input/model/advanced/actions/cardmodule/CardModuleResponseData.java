/*
 * Immutable serializable reply from the card module to a scenario: the masked card number, a hash
 * of the number, the expiry date and the balance result. All four values are set once in the
 * constructor and are only read afterwards.
 */
package ru.torteza.input.model.advanced.actions.cardmodule;

import java.io.Serializable;

/**
 * Ответ карточного модуля сценарию: маскированный номер карты, хэш номера, срок действия и
 * результат операции.
 */
public class CardModuleResponseData implements Serializable {

    public static final long serialVersionUID = 0L;

    private final String maskedPan;
    private final String panHash;
    private final String expirationDate;
    private final BalanceOperationResult result;

    public CardModuleResponseData(String maskedPan, String panHash, String expirationDate,
            BalanceOperationResult result) {
        this.maskedPan = maskedPan;
        this.panHash = panHash;
        this.expirationDate = expirationDate;
        this.result = result;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public String getPanHash() {
        return panHash;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public BalanceOperationResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Leaves out the hash and the expiry date, so a logged reply shows only the masked number
        // and the result.
        return "CardModuleResponseData{maskedPan=" + maskedPan + ", result=" + result + '}';
    }
}

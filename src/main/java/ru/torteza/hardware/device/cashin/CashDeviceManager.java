/*
 * Process-wide singleton holding the current bill validator and coin validator, each set and read
 * independently through plain accessors.
 */
package ru.torteza.hardware.device.cashin;

import ru.torteza.hardware.device.cashin.validator.Validator;

/**
 * Купюроприемник и монетоприемник терминала по умолчанию; монетоприемника может не быть (null).
 */
public class CashDeviceManager {

    private static final CashDeviceManager instance = new CashDeviceManager();

    /**
     * volatile lets a validator set on one thread be seen by readers on other threads without
     * locking; the two fields are not updated together atomically.
     */
    private volatile Validator defaultCashValidator;
    private volatile Validator defaultCoinValidator;

    private CashDeviceManager() {
    }

    public static CashDeviceManager getInstance() {
        return instance;
    }

    public Validator getDefaultCashValidator() {
        return defaultCashValidator;
    }

    public void setDefaultCashValidator(Validator validator) {
        this.defaultCashValidator = validator;
    }

    public Validator getDefaultCoinValidator() {
        return defaultCoinValidator;
    }

    public void setDefaultCoinValidator(Validator validator) {
        this.defaultCoinValidator = validator;
    }
}

package ru.torteza.hdw.dev.cashacc;

/**
 * Приемник наличных.
 */
public interface CashAcceptor {

    /**
     * Дополнительные модули приемника.
     */
    enum Module {
        PAYOUT
    }

    DriverControl getDriverControl();
}

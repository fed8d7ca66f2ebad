/*
 * Plain String values, matching CommissionStep's String paymentSource, which orders steps by
 * String.compareTo.
 */
package ru.torteza.service.comission;

/**
 * Источники оплаты, обозначающие отдельные ступени комиссии.
 */
public final class PaymentSource {
    public static final String CASH = "CASH";
    public static final String BANKCARD = "BANKCARD";
    public static final String BANKCARD_OTHER = "BANKCARD_OTHER";
    public static final String CBC = "CBC";
}

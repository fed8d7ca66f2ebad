package ru.torteza.hdw.dev.cashacc;

/**
 * Модуль выдачи (payout) приемника.
 */
public interface PayoutModule {
}

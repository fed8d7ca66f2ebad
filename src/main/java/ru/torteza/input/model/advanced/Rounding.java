package ru.torteza.input.model.advanced;

/**
 * Округление суммы к оплате: до целых или до наименьшего принимаемого номинала.
 */
public enum Rounding {
    INTEGER, NOMINAL
}

package ru.torteza.input.model.advanced.actions.cardmodule;

/**
 * Операция карточного модуля по запросу сценария.
 */
public enum CardOperation {
    OPERATION_BALANCE, OPERATION_STATEMENT
}

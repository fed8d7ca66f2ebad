/*
 * STAND-IN for the bank-card module (a host library that is not in the code): errors of a card operation.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.model;

public enum CardModuleError {
    /** клиент отменил операцию */
    ERROR_USER_CANCEL,
    /** неверный ПИН */
    ERROR_WRONG_PIN,
    /** карта не вставлена за отведенное время */
    ERROR_TIMEOUT,
    /** попытки ввода ПИН исчерпаны, карта задержана */
    ERROR_CARD_CAPTURED,
    /** банк отказал в операции */
    ERROR_DECLINED
}

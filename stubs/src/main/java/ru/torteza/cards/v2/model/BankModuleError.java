/*
 * STAND-IN for the bank-card module (a host library that is not in the code): errors of an operation without a card (bank variant).
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.model;

public enum BankModuleError {
    /** клиент отменил операцию */
    ERROR_USER_CANCEL,
    /** банк отказал в операции */
    ERROR_DECLINED
}

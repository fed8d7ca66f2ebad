package ru.torteza.application.collection;

/**
 * Who started a cash collection: the acceptor hardware (stacker removed) or a person.
 */
public enum MoneyCollectionInitiator {
    CashInHardware,
    CashInPerson
}

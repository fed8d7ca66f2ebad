/*
 * STAND-IN for the bank-card module (a host library that is not in the code): what the card module tells the kiosk's screens.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

public enum UserInterfaceEvent {
    CARD_REQUIRE,
    CARD_INSERT_TRY,
    PIN_REQUIRE,
    PIN_TRY_LEFT_2,
    PIN_TRY_LEFT_1,
    ONLINE_REQUEST,
    TAKE_CARD,
    CARD_RETURNED,
    CARD_CAPTURED_BY_HOST,
    CARD_CAPTURED_BY_TIMEOUT,
    CARD_CAPTURE_FAIL,
    SESSION_CLOSED
}

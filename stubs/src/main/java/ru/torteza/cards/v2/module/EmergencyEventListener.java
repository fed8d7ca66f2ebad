/*
 * STAND-IN for the bank-card module (a host library that is not in the code): receives the
 * module's emergency events (a card captured, ...).
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

public interface EmergencyEventListener {

    void onEmergencyEvent(String message);
}

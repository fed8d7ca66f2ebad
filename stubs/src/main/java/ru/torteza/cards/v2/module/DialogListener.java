/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the answer to a dialog the module shows.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

public interface DialogListener {

    void onClose();
}

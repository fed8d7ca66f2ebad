/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the answer to a form the module asks for.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

import java.util.Map;

public interface InputFormListener {

    void onData(Map<String, String> data);

    void onCancel();

    void onBack();
}

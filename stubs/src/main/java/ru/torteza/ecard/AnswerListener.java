/*
 * STAND-IN for the e-card transport module (not in the code): the kiosk's answers to the module,
 * the paid sum and the client's actions ("Enter", "Cancel").
 */
package ru.torteza.ecard;

public interface AnswerListener {

    void onPayment(int sum);

    void onAction(String action);
}

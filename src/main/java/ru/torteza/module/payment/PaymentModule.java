package ru.torteza.module.payment;

import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

/**
 * Takes the money for the payment the input module prepared.
 */
public interface PaymentModule extends Module {

    void startPayment(Environment environment, CommonSumScreen sumScreen);

    /** Starts the payment by cash alone (e.g. after the card was refused). */
    void startPaymentByCash(Environment environment, CommonSumScreen sumScreen);

    /** Asks the module to stop; false if it can not now. */
    boolean cancelRequest();
}

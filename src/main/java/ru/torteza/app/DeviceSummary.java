/*
 * Static holder that lets any code read the current printer, cash and coin acceptors, and modem
 * state; each stays null until DeviceSummaryInit sets it.
 */
package ru.torteza.app;

import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.srv.api.modem.ModemState;

public class DeviceSummary {

    protected static Printer printer;


    protected static Validator cashAcceptor;

    protected static Validator coinAcceptor;

    /**
     * Volatile, unlike the other fields, so an update made on one thread is visible to readers on
     * other threads.
     */
    protected static volatile ModemState modemState;

    public static Printer getPrinter() {
        return printer;
    }

    public static Validator getCashAcceptor() {
        return cashAcceptor;
    }

    public static Validator getCoinAcceptor() {
        return coinAcceptor;
    }

    public static ModemState getModemState() {
        return modemState;
    }


}

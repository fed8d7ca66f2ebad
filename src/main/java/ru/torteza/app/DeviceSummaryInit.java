/*
 * Write side of DeviceSummary: each static setter replaces one shared device reference in the base
 * class, and readers then get it through the DeviceSummary getters.
 */
package ru.torteza.app;

import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.srv.api.modem.ModemState;

public class DeviceSummaryInit extends DeviceSummary{

     public static void setPrinter(Printer printer) {
        DeviceSummary.printer = printer;
    }

    public static void setCashAcceptor(Validator cashAcceptor) {
        DeviceSummary.cashAcceptor = cashAcceptor;
    }

    public static void setCoinAcceptor(Validator coinAcceptor) {
        DeviceSummary.coinAcceptor = coinAcceptor;
    }

    /**
     * Writes to the volatile field, so readers on other threads see the new state.
     */
    public static void setModemState(ModemState modemState) {
        DeviceSummary.modemState = modemState;
    }

}

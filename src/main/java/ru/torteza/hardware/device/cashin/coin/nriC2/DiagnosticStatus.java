/*
 * Holds the two values read from the diagnostic reply, a main status and a substatus, and prints
 * both in hex. The constants name main status codes, with a separate substatus constant. Values
 * are stored as given, with no range check.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

import ru.torteza.io.utils.BU;

public final class DiagnosticStatus {

    /**
     * Codes 1 to 6 and 16 to 21 are the main status values this class names. getStatus returns
     * whatever value was received.
     */
    public static final int STATUS_POWERING_UP = 1;

    public static final int STATUS_POWERING_DOWN = 2;

    public static final int STATUS_OK = 3;

    public static final int STATUS_KEYPAD_SHIFTED = 4;

    public static final int STATUS_MANUAL_FILL = 5;

    public static final int STATUS_INHIBITED_BY_VMC = 6;

    public static final int STATUS_GENERAL_CHANGER_ERROR = 16;

    public static final int STATUS_DESCRIMINATOR_MODULE_ERROR = 17;

    public static final int STATUS_ACCEPT_GATE_MODULE_ERROR = 18;

    public static final int STATUS_SEPARATOR_MODULE_ERROR = 19;

    public static final int STATUS_DISPENSER_MODULE_ERROR = 20;

    public static final int STATUS_TUBE_MODULE_ERROR = 21;
    /**
     * Cassette has been removed error.
     */
    public static final int SUBSTATUS_CASSETE_REMOVED = 2;

    private final int status;

    private final int subStatus;

    public DiagnosticStatus(int status, int subStatus) {
        this.status = status;
        this.subStatus = subStatus;
    }

    public int getStatus() {
        return status;
    }

    public int getSubStatus() {
        return subStatus;
    }

    @Override
    public String toString() {
        return "DiagnosticStatus{" + "status=" + BU.toHex(status) + ", subStatus=" + BU.toHex(subStatus) + '}';
    }
}

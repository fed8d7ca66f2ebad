/*
 * Integer result codes 0 to 4, in the same order as the final reply words that ModemConnector.send
 * stops on.
 */
package ru.torteza.hardware.device.modem;

/**
 * Коды результатов выполнения команд модема
 */

public class ModemResult {
    public static final int OK=0; 
    public static final int ERROR=1; 
    public static final int NO_CARRIER=2;
    public static final int BUSY=3; 
    public static final int NO_DIALTONE=4;

}

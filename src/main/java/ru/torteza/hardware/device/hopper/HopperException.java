/*
 * Checked exception that IHopper's device operations declare alongside IOException; each
 * constructor simply passes its arguments to Exception.
 */
package ru.torteza.hardware.device.hopper;

public class HopperException extends Exception {


    public HopperException(Throwable cause) {
        super(cause);
    }

    public HopperException(String message, Throwable cause) {
        super(message, cause);
    }

    public HopperException(String message) {
        super(message);
    }

    public HopperException() {
    }

}

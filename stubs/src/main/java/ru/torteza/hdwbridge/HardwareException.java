/*
 * STAND-IN for the hardware bridge library (not in the code): the error of a device operation.
 */
package ru.torteza.hdwbridge;

public class HardwareException extends Exception {

    public HardwareException(String message) {
        super(message);
    }
}

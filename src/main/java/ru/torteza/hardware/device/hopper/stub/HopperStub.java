/*
 * Declares an empty class with no fields or methods.
 */
package ru.torteza.hardware.device.hopper.stub;

public class HopperStub {
}

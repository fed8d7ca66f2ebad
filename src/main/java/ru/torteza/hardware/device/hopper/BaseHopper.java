/*
 * Abstract base combining the Hopper defaults with Runnable; HopperFactory returns this type.
 */
package ru.torteza.hardware.device.hopper;

public abstract class BaseHopper extends Hopper implements Runnable {

}

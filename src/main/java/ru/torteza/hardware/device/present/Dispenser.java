/*
 * Abstract present dispenser that runs as a Runnable. It keeps one process-wide instance through a
 * static getter and setter, and that instance is null until setInstance is called.
 */
package ru.torteza.hardware.device.present;

public abstract class Dispenser implements Runnable {
    private static Dispenser instance;

    public static Dispenser getInstance() {
        return instance;
    }

    public static void setInstance(Dispenser instance) {
        Dispenser.instance = instance;
    }

    public abstract void givePresent(int count);

    public abstract int getPresentCost(int count);
}

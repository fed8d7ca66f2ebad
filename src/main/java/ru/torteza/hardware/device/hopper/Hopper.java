/*
 * Abstract IHopper base with two destination codes and a static default hopper that any caller can
 * set and read.
 */
package ru.torteza.hardware.device.hopper;

public abstract class Hopper implements IHopper {


    public static final int DEST_BOTTOM = 0;
    public static final int DEST_TOP    = 1;

    /**
     * Null until setDefaultHopper is called; one value shared across the whole process.
     */
    private static IHopper defaultHopper;

    public static IHopper getDefaultHopper() {
        return defaultHopper;
    }

    public static void setDefaultHopper(IHopper defaultHopper) {
        Hopper.defaultHopper = defaultHopper;
    }

}

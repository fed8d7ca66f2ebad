/*
 * Tests whether one bit of a byte is set, counting from bit 0.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

public class Util {
    public static boolean isSet(byte data, int bitNumber) {
        return (data & (1 << bitNumber)) > 0;
    }
}

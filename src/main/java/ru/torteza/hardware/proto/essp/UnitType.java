/*
 * Unit-type codes; SmartHopperApi.getDeviceSetup compares reply byte 1 with HOPPER.
 */
package ru.torteza.hardware.proto.essp;

public class UnitType {
    public static final int VALIDATOR = 0x00;
    public static final int HOPPER = 0x03;
    public static final int PAYOUT = 0x06;
}

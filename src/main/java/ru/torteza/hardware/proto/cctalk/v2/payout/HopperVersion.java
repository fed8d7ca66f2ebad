/*
 * Three integer constants numbered 0 to 2; no other members.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

public class HopperVersion {
    public static final int SCH1 = 0;
    public static final int SCH2 = 1;
    public static final int SCH3 = 2;
}

/*
 * Snapshot of a hopper's level sensors, built by HopperApi.requestHighLowStatus from one reply
 * byte: bit 0 sets nearEmprty, bit 1 sets nearFull, bit 4 sets lowSensorSupport and bit 5 sets
 * highSensorSupport.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

/**
 * f217
 */
public class HiLoStatus {
    /**
     * Example: reply byte 0x31 gives nearEmprty true, nearFull false and both sensor support flags
     * true.
     */
    private boolean nearEmprty;
    private boolean nearFull;
    private boolean lowSensorSupport;
    private boolean highSensorSupport;

    public HiLoStatus(boolean nearEmprty, boolean nearFull, boolean lowSensorSupport, boolean highSensorSupport) {
        this.nearEmprty = nearEmprty;
        this.nearFull = nearFull;
        this.lowSensorSupport = lowSensorSupport;
        this.highSensorSupport = highSensorSupport;
    }

    public boolean isNearEmprty() {
        return nearEmprty;
    }

    public boolean isNearFull() {
        return nearFull;
    }

    public boolean isHighSensorSupport() {
        return highSensorSupport;
    }

    public boolean isLowSensorSupport() {
        return lowSensorSupport;
    }

    @Override
    public String toString() {
        return "HiLoStatus{" +
                "nearEmprty=" + nearEmprty +
                ", nearFull=" + nearFull +
                ", lowSensorSupport=" + lowSensorSupport +
                ", highSensorSupport=" + highSensorSupport +
                '}';
    }

}

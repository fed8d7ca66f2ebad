/*
 * Immutable holder of six hopper variables taken from the header 247 reply. It has no getters, so
 * its values are visible only through toString.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

/**
 * Reply to header 247 (request variable set) of a hopper, fields in reply byte order.
 */
public class VariableSet {
    private final int currentLimit;
    private final int motorStopDelay;
    private final int payoutTimeout;
    private final int maxCurrentMeasured;
    private final int supplyVoltage;
    private final int connectorAddress;

    /**
     * All six parameters are ints, so passing two of them in the wrong order still compiles.
     * Callers must keep to the reply byte order.
     */
    public VariableSet(int currentLimit, int motorStopDelay, int payoutTimeout, int maxCurrentMeasured,
            int supplyVoltage, int connectorAddress) {
        this.currentLimit = currentLimit;
        this.motorStopDelay = motorStopDelay;
        this.payoutTimeout = payoutTimeout;
        this.maxCurrentMeasured = maxCurrentMeasured;
        this.supplyVoltage = supplyVoltage;
        this.connectorAddress = connectorAddress;
    }

    @Override
    public String toString() {
        return "VariableSet{" + "currentLimit=" + currentLimit + ", motorStopDelay=" + motorStopDelay
                + ", payoutTimeout=" + payoutTimeout + ", maxCurrentMeasured=" + maxCurrentMeasured
                + ", supplyVoltage=" + supplyVoltage + ", connectorAddress=" + connectorAddress + '}';
    }
}

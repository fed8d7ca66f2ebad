/*
 * Pairs a model number with a raw register array; the array reference is stored and returned as
 * given, not copied.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

import ru.torteza.io.utils.BU;

public class HopperRegisters {

    /**
     * Bit masks matching register 0 bits 5 and 3 as decoded by HopperApi's print methods.
     */
    public static final int OPTO_BLOCKED_PERMANENTLY = 0x20;
    public static final int OPTO_BLOCKED_DURING_IDLE = 0x08;

    private int model;
    private byte[] registers;


    public HopperRegisters(int model, byte[] registers) {
        this.model = model;
        this.registers = registers;
    }

    public int getModel() {
        return model;
    }

    public byte[] getRegisters() {
        return registers;
    }

    @Override
    public String toString() {
        return "HopperRegisters{" +
                "model=" + model +
                ", registers=" + BU.toString(registers) +
                '}';
    }
}

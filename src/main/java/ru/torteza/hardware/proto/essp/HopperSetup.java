/*
 * Holds the unit type, firmware string, country code, protocol version and coin values of a SMART
 * Hopper setup reply. It has no getters, so this content is visible only through toString.
 */
package ru.torteza.hardware.proto.essp;

import java.util.Arrays;

/**
 * Reply to the setup request of a SMART Hopper.
 */
public class HopperSetup {

    private int unitType;
    private String firmvare;
    private String countyCode;
    private int protocol;
    /**
     * Printed with Arrays.toString, so a null array appears as "null".
     */
    private Banknote[] coins;

    public HopperSetup(int unitType, String firmvare, String countyCode, int protocol, Banknote[] coins) {
        this.unitType = unitType;
        this.firmvare = firmvare;
        this.countyCode = countyCode;
        this.protocol = protocol;
        this.coins = coins;
    }

    @Override
    public String toString() {
        return "HopperSetup{" + "unitType=" + unitType + ", firmvare=" + firmvare + ", countyCode=" + countyCode
                + ", protocol=" + protocol + ", coins=" + Arrays.toString(coins) + '}';
    }
}

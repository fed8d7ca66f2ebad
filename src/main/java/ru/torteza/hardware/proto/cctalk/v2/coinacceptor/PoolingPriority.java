/*
 * Holds a polling interval as a unit code and a count, filled by
 * CoinAcceptorApi.requestPoolingPriority from the first two reply bytes, units first and value
 * second.
 */
package ru.torteza.hardware.proto.cctalk.v2.coinacceptor;

public class PoolingPriority {
    /**
     * Unit codes run from 0 to 9, but the constructor stores any integer without checking it
     * against them.
     */
    public static final int UNIT_SPECIAL_CASE = 0;
    public static final int UNIT_MS = 1;
    public static final int UNIT_MSx10 = 2;
    public static final int UNIT_SEC = 3; 
    public static final int UNIT_MIN = 4;
    public static final int UNIT_HOUR = 5;
    public static final int UNIT_DAYS = 6;
    public static final int UNIT_WEEKS = 7;
    public static final int UNIT_MONTHS = 8;
    public static final int UNIT_YEARS = 9;

    private int units;
    private int value;

    public PoolingPriority(int units, int value) {
        this.units = units;
        this.value = value;
    }

    public int getUnits() {
        return units;
    }

    public int getValue() {
        return value;
    }


    @Override
    public String toString() {
        return "PoolingPriority{" +
                "units=" + units +
                ", value=" + value +
                '}';
    }
}

/*
 * Holds a tube report: a bit mask of full tubes and the coin count for each coin type.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

import java.util.Arrays;

public final class TubeStatus {

    private final int isFullTubeMask;
    private final int[] coinCount;

    public TubeStatus(int isFullTubeMask, int[] coinCount) {
        this.isFullTubeMask = isFullTubeMask;
        this.coinCount = coinCount;
    }

    /**
     * Tests bit coinType of the mask; mask 0b0101 marks types 0 and 2 as full.
     */
    public boolean isFullTube(int coinType) {
        return ((isFullTubeMask >> coinType) & 0x01) > 0;
    }

    /**
     * Out-of-range coin types count as empty tubes.
     */
    public int getCoinCount(int coinType) {
        return 0 <= coinType && coinType < coinCount.length ? coinCount[coinType] : 0;
    }

    @Override
    public String toString() {
        return "TubeStatus{" + "isFullTubeMask=" + isFullTubeMask + ", coinCount=" + Arrays.toString(coinCount) + '}';
    }

}

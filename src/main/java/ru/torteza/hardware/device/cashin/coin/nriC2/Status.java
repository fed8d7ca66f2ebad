/*
 * Holds the setup data read from the coin acceptor: feature level, currency code, scaling factor,
 * decimal places, routing and credit per coin type. Driver builds its coin table from it, dividing
 * each type's credit by the scaling factor to get that coin's nominal. The credit array is stored
 * as passed in.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

import java.util.Arrays;

public class Status {


    private final int featureLevel;
    private final String currencyCode;
    private final int coinScalingFactor;
    private final int decimalPlaces;
    private final int coinTypesRouting;
    private final byte[] coinTypeCredit;


    public Status(int featureLevel, String currencyCode, int coinScalingFactor, int decimalPlaces, int coinTypesRouting, byte[] coinTypeCredit) {
        this.featureLevel = featureLevel;
        this.currencyCode = currencyCode;
        this.coinScalingFactor = coinScalingFactor;
        this.decimalPlaces = decimalPlaces;
        this.coinTypesRouting = coinTypesRouting;
        this.coinTypeCredit = coinTypeCredit;
    }

    public int getFeatureLevel() {
        return featureLevel;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getCoinScalingFactor() {
        return coinScalingFactor;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public int getCoinTypesRouting() {
        return coinTypesRouting;
    }

    /**
     * Returns the credit for one coin type, or 0 for an index out of range or a stored byte that
     * is not positive. Java bytes are signed, so stored values from 0x80 up also give 0.
     */
    public int getCoinTypeCredit(int coinType) {
        return 0 <= coinType && coinType < coinTypeCredit.length && coinTypeCredit[coinType] > 0 ? (int)coinTypeCredit[coinType] : 0x00;
    }

    @Override
    public String toString() {
        return "CoinAcceptorMDBStatus{" +
                "featureLevel=" + featureLevel +
                ", currencyCode=" + currencyCode +
                ", coinScalingFactor=" + coinScalingFactor +
                ", decimalPlaces=" + decimalPlaces +
                ", coinTypesRouting=" + coinTypesRouting +
                ", coinTypeCredit=" + Arrays.toString(coinTypeCredit) +
                '}';
    }

}

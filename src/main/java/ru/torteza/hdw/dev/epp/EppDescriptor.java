/*
 * Stores a pinpad model's feature bits, watchdog timeout bounds and reinstall key value and
 * length, all fixed at construction.
 */
package ru.torteza.hdw.dev.epp;

/**
 * Описание модели пинпада из descriptor.properties.
 */
public class EppDescriptor {

    private final int features;
    /**
     * The constructor stores both bounds as given without comparing them.
     */
    private final int minWdTimeout;
    private final int maxWdTimeout;
    private final String reinstallKeyValue;
    private final int reinstallKeyLen;

    public EppDescriptor(int features, int minWdTimeout, int maxWdTimeout, String reinstallKeyValue, int reinstallKeyLen) {
        this.features = features;
        this.minWdTimeout = minWdTimeout;
        this.maxWdTimeout = maxWdTimeout;
        this.reinstallKeyValue = reinstallKeyValue;
        this.reinstallKeyLen = reinstallKeyLen;
    }
}

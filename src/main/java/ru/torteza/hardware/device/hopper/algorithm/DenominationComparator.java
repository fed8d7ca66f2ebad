package ru.torteza.hardware.device.hopper.algorithm;

import java.util.Comparator;

/**
 * Orders denominations from the largest nominal to the smallest, so greedy calculators take the
 * biggest coins first.
 */
public class DenominationComparator implements Comparator<Denomination> {

    @Override
    public int compare(Denomination o1, Denomination o2) {
        return Integer.compare(o2.getNominal(), o1.getNominal());
    }
}

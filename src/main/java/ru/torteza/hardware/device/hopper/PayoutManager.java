/*
 * Decides whether a map of unit counts can be paid out.
 */
package ru.torteza.hardware.device.hopper;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;

public interface PayoutManager {

    boolean canGive(Map<CashUnit, Integer> payout, int splitThreshold, int multiplicity);
}

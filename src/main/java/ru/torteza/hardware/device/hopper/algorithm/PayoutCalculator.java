/*
 * Turns a stock of denominations and a target sum into counts to dispense.
 */
package ru.torteza.hardware.device.hopper.algorithm;

import java.util.Map;

public interface PayoutCalculator {

    Map<Denomination, Integer> calculate(Map<Denomination, Integer> presence, int sum);

}

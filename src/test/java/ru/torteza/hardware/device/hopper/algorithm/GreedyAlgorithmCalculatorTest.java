package ru.torteza.hardware.device.hopper.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Payout split of the coin drivers (mei, nriC2): greedy from the largest coin, limit 20%.
 */
public class GreedyAlgorithmCalculatorTest {

    private static Denomination coin(int basicSum) {
        return new Denomination(Denomination.TYPE_COIN, basicSum);
    }

    @Test
    public void splitsSumLargestFirstSkippingScarceCoins() {
        Map<Denomination, Integer> presence = new HashMap<>();
        presence.put(coin(100), 10);
        presence.put(coin(1000), 5);
        presence.put(coin(200), 1);   // 1 of 21 coins, under the 20% limit: not used
        presence.put(coin(500), 5);

        Map<Denomination, Integer> payout = new GreedyAlgorithmCalculator(20).calculate(presence, 1800);

        Map<Denomination, Integer> expected = new HashMap<>();
        expected.put(coin(1000), 1);
        expected.put(coin(500), 1);
        expected.put(coin(100), 3);
        assertEquals(expected, payout);
    }

    @Test
    public void cannotPay() {
        Map<Denomination, Integer> presence = new HashMap<>();
        presence.put(coin(500), 4);
        // no coin fits the sum
        assertTrue(new GreedyAlgorithmCalculator(20).calculate(presence, 300).isEmpty());
        // the stock is short: all of it is given, the rest is left unpaid
        Map<Denomination, Integer> expected = new HashMap<>();
        expected.put(coin(500), 4);
        assertEquals(expected, new GreedyAlgorithmCalculator(20).calculate(presence, 2500));
    }
}

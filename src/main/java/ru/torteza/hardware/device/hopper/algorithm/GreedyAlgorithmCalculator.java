/*
 * Greedy change-maker. It walks the denominations in DenominationComparator order and takes as
 * many of each as the remaining sum and the stock allow. It skips any denomination whose share of
 * all stocked pieces is not above limit percent. It returns the counts taken even when the sum is
 * not fully reached. Empty or null stock, a sum of zero or less, or zero total pieces give an
 * empty map.
 */
package ru.torteza.hardware.device.hopper.algorithm;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GreedyAlgorithmCalculator implements PayoutCalculator {

    private int limit;

    public GreedyAlgorithmCalculator(int limit) {
        // limit is a percentage of the total piece count.
        if (limit < 0 || limit > 50) {
            throw new IllegalArgumentException("Limit must be in range 0..50");
        }
        this.limit = limit;
    }

    @Override
    public Map<Denomination, Integer> calculate(Map<Denomination, Integer> presence, int sum) {
        if (presence == null || presence.isEmpty()) {
            return new HashMap<>();
        }
        if (sum <= 0) {
            return new HashMap<>();
        }
        // Null counts add nothing, so they act as zero.
        int totalCount = 0;
        for (Integer cnt : presence.values()) {
            if (cnt != null) {
                totalCount += cnt;
            }
        }

        if (totalCount <= 0) {
            return new HashMap<>();
        }

        List<Denomination> lst = new LinkedList<>();
        lst.addAll(presence.keySet());
        Collections.sort(lst, new DenominationComparator());
        Map<Denomination, Integer> result = new HashMap<>();
        for (Denomination den : lst) {
            Integer cnt = presence.get(den);
            if (cnt == null || cnt <= 0) {
                continue;
            }
            // The share must be strictly above limit: with limit 10, 5 of 50 pieces is 0.1, which
            // is not above 0.1, so that denomination is skipped.
            if (!((cnt * 1.0 / totalCount) > (limit * 1.0 / 100))) {
                continue;
            }

            // Example: sum 370, nominal 100, 2 in stock: 3 fit, capped to 2, leaving 170 for
            // smaller nominals.
            int rCnt = sum / den.getNominal();
            rCnt = Math.min(rCnt, cnt);
            if (rCnt <= 0) {
                continue;
            }
            result.put(den, rCnt);
            sum -= den.getNominal() * rCnt;
            if (sum == 0) {
                break;
            }
        }
        return result;
    }


}

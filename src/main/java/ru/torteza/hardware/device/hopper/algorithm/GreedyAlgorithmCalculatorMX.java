/*
 * Greedy change-maker like GreedyAlgorithmCalculator, but with no share filter. Nominals 1000 and
 * 200 are instead capped so that enough of them stay in stock relative to the next denomination in
 * sort order. Each step is printed to standard output. If the sum cannot be fully reached, the
 * partial counts are returned.
 */
package ru.torteza.hardware.device.hopper.algorithm;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GreedyAlgorithmCalculatorMX implements PayoutCalculator {

    private int limit;

    public GreedyAlgorithmCalculatorMX(int limit) {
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
        // An index loop is used so the next denomination in sorted order can be looked up.
        for (int i = 0; i < lst.size(); i++) {
            Denomination den = lst.get(i);
            System.out.println(den);
            Integer cnt = presence.get(den);
            if (cnt == null || cnt <= 0) {
                continue;
            }
            System.out.println("cnt=" + cnt);

            Integer lim = null;
            // Only 1000 and 200 get a cap, and only when another denomination follows them; the
            // last one has no neighbour and stays uncapped.
            if ((den.getNominal() == 1000 || den.getNominal() == 200) && i < (lst.size() - 1)) {
                Integer cnt2 = presence.get(lst.get(i + 1));
                if (cnt2 != null) {
                    // lim is the largest take that leaves this nominal at least limit percent of
                    // itself plus the next stock. Example: limit 20, cnt 10, cnt2 20 gives
                    // (10-6)/0.8 = 5, which leaves 5 of 25. The cast truncates toward zero.
                    lim = (int) ((cnt - (limit * 1.0 / 100) * (cnt + cnt2)) / ((100.0 - limit) / 100));
                }
            }

            System.out.println("lim=" + lim);
            int rCnt = sum / den.getNominal();
            System.out.println("rcnt=" + rCnt);
            // A negative lim makes rCnt negative, so the nominal is skipped below.
            if (lim != null) {
                rCnt = Math.min(rCnt, lim);
                System.out.println("rcnt lim=" + rCnt);
            }

            rCnt = Math.min(rCnt, cnt);

            if (rCnt <= 0) {
                continue;
            }
            result.put(den, rCnt);
            sum -= den.getNominal() * rCnt;
            if (sum == 0) {
                return result;
            }
        }
        return result;
    }


}

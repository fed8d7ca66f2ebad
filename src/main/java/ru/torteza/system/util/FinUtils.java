/*
 * Static helpers for Sum values: emptiness checks that count null as empty, and a total that adds
 * each sum's basic amount into a new Sum.
 */
package ru.torteza.system.util;

import java.util.List;

import ru.torteza.cash.Sum;

@SuppressWarnings("unused")
public class FinUtils {
    private FinUtils() {
    }

    public static boolean isNotEmpty(Sum sum) {
        return sum != null && !sum.isEmpty();
    }

    public static boolean isEmpty(Sum sum) {
        return sum == null || sum.isEmpty();
    }

    public static Sum calcTotal(List<Sum> sums) {
        int total = 0;
        // A null or empty list skips the loop, so the result is new Sum(0).
        if (sums != null && !sums.isEmpty()) {
            for (Sum sum : sums)
                total += sum.getBasicSum();
        }
        return new Sum(total);
    }
}

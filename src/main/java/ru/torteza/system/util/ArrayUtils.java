/*
 * Static helper for arrays; the private constructor keeps it from being instantiated.
 */
package ru.torteza.system.util;

import java.lang.reflect.Array;

public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Объединяет массивы в один массив того же типа, пропуская null
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> T[] arrayMerge(T[]... arrays) {
        // Null arrays add nothing, e.g. merging {a, b}, null and {c} gives length 3.
        int length = 0;
        for (T[] a : arrays) {
            if (a != null) {
                length += a.length;
            }
        }
        // The element type comes from the runtime class of the varargs array, e.g. String[][]
        // gives String, so the result has the caller's type despite erasure.
        T[] result = (T[]) Array.newInstance(arrays.getClass().getComponentType().getComponentType(), length);
        int pos = 0;
        for (T[] a : arrays) {
            if (a != null) {
                System.arraycopy(a, 0, result, pos, a.length);
                pos += a.length;
            }
        }
        return result;
    }
}

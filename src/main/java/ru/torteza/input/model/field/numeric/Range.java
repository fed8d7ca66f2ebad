/*
 * Holds a closed float interval used for numeric checks.
 */
package ru.torteza.input.model.field.numeric;

import java.io.Serializable;

/**
 * Диапазон чисел [min, max], границы включаются.
 */
public class Range implements Serializable {

    public static final long serialVersionUID = 0L;

    private final float min;
    private final float max;

    public Range(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public boolean contains(float value) {
        // Both ends are inclusive, so [1, 5] contains 1 and 5 but not 5.01. When min is greater
        // than max nothing is contained, and NaN is never contained.
        return value >= min && value <= max;
    }

    @Override
    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}

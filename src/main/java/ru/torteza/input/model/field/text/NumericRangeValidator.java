/*
 * Validates text by parsing it as a float and testing it against a list of inclusive ranges,
 * returning true at the first range that contains it.
 */
package ru.torteza.input.model.field.text;

import java.util.List;

import ru.torteza.input.model.field.numeric.Range;

/**
 * Значение - число (разделитель '.' или ','), которое лежит хотя бы в одном из диапазонов
 * (границы включаются).
 */
public class NumericRangeValidator implements Validator {

    public static final long serialVersionUID = 0L;

    private final List<Range> ranges;

    public NumericRangeValidator(List<Range> ranges) {
        this.ranges = ranges;
    }

    @Override
    public boolean validate(String value) {
        // Null or blank input, or a missing range list, is rejected before parsing. An empty list
        // rejects every value.
        if (value == null || value.trim().isEmpty() || ranges == null) {
            return false;
        }
        float v;
        try {
            // Commas become dots, so "3,5" parses as 3.5 and "1,000" as 1.0. Float.parseFloat also
            // accepts forms such as "1e3" or "NaN", and NaN falls in no range.
            v = Float.parseFloat(value.trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            return false;
        }
        for (Range r : ranges) {
            if (r.contains(v)) {
                return true;
            }
        }
        return false;
    }

    public List<Range> getRanges() {
        return ranges;
    }

    @Override
    public String toString() {
        return "NumericRangeValidator{ranges=" + ranges + '}';
    }
}

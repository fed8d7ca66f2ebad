/*
 * An InputField typed as Numeric that also records how many integer and fractional digits the
 * value may have. The counts are only stored here and are not checked against the value.
 */
package ru.torteza.input.model.field.numeric;

import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.InputField;
import ru.torteza.keeper.annotation.documentation.FieldDoc;

/**
 * Числовое поле: число целых и дробных знаков.
 */
public class NumericField extends InputField {

    public static final long serialVersionUID = 0L;

    /**
     * Both counts default to 0, and the setters accept any int.
     */
    @FieldDoc("Количество знаков целой части")
    private int unitCount;

    @FieldDoc("Количество знаков дробной части")
    private int decimalCount;

    public NumericField() {
        setType(FieldType.Numeric);
    }

    public int getUnitCount() {
        return unitCount;
    }

    public void setUnitCount(int unitCount) {
        this.unitCount = unitCount;
    }

    public int getDecimalCount() {
        return decimalCount;
    }

    public void setDecimalCount(int decimalCount) {
        this.decimalCount = decimalCount;
    }

    @Override
    public String toString() {
        // Shows only id, title and validator and leaves out the digit counts.
        return "NumericField [id='" + id + "', title='" + title + "', validator=" + validator + "]";
    }
}

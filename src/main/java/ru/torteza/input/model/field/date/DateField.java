/*
 * An InputField typed as Date. It adds no date rules of its own, so its input handling comes
 * entirely from the inherited rules.
 */
package ru.torteza.input.model.field.date;

import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.InputField;

/**
 * Поле ввода даты.
 */
public class DateField extends InputField {

    public static final long serialVersionUID = 0L;

    public DateField() {
        setType(FieldType.Date);
    }
}

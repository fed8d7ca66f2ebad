/*
 * String.matches needs the whole string to match, so "1234" and 17 digits fail, and null gives
 * false.
 */
package ru.torteza.gui.screen.popup.cbc;

import ru.torteza.input.model.field.text.Validator;

/**
 * Пин-код сдачи: ровно 16 цифр (см. PinCodeGenerator).
 */
public class PinCodeValidator implements Validator {

    public static final long serialVersionUID = 0L;

    public boolean validate(String value) {
        return value != null && value.matches("\\d{16}");
    }
}

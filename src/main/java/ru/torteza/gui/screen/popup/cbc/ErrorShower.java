/*
 * On each change of the field, the label's visibility follows the validator, and null or empty
 * input hides it so that an empty field shows no error. For example, "12" with PinCodeValidator
 * shows the label.
 */
package ru.torteza.gui.screen.popup.cbc;

import javax.swing.JLabel;

import ru.torteza.gui2.screen.textfield.FieldListener;
import ru.torteza.input.model.field.text.Validator;

/**
 * Сообщение об ошибке видно, пока введённое (непустое) значение не проходит проверку.
 */
public class ErrorShower implements FieldListener {

    private final JLabel label;
    private final Validator validator;

    public ErrorShower(JLabel label, Validator validator) {
        this.label = label;
        this.validator = validator;
    }

    public void onChange(String value) {
        label.setVisible(value != null && !value.isEmpty() && !validator.validate(value));
    }
}

/*
 * Field listener that re-enables or disables the button after each model change, depending on
 * whether the validator accepts the new value.
 */
package ru.torteza.gui2.screen.textfield;

import javax.swing.JButton;

import ru.torteza.input.model.field.text.Validator;

/**
 * Кнопка доступна, только пока значение поля проходит проверку.
 */
public class ValidateUpdaterListener implements FieldListener {

    private final JButton button;
    private final Validator validator;

    public ValidateUpdaterListener(JButton button, Validator validator) {
        this.button = button;
        this.validator = validator;
    }

    @Override
    public void onChange(String value) {
        // A null value disables the button without calling the validator.
        button.setEnabled(value != null && validator.validate(value));
    }
}

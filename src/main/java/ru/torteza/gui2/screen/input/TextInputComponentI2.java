/*
 * Text input component that shows the field's localised title in its label whenever the model
 * value is null or only whitespace, checked once after construction and again each time focus is
 * lost.
 */
package ru.torteza.gui2.screen.input;

import javax.swing.Icon;
import javax.swing.JLabel;

import ru.torteza.gui.utils.ScreenLocalisationUtil;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.text.TextField;

/**
 * Текстовый компонент ввода, который при пустом значении отображает заголовок поля как подсказку
 * (при создании и при потере фокуса).
 * @see ru.torteza.gui2.screen.input.TextInputComponentI
 * @see ru.torteza.input.model.field.text.TextField
 */
public class TextInputComponentI2 extends TextInputComponentI {

    public TextInputComponentI2(JLabel component, TextField field, Object value, InputComponentListener listener, Icon fieldUp, Icon fieldDown) {
        super(component, field, value, listener, fieldUp, fieldDown);
        // This runs after the super constructor has set up the inherited model, so the model
        // already holds the initial value here.
        if (model.getValue()==null || model.getValue().trim().isEmpty()) {
            component.setText(ScreenLocalisationUtil.chooseText(field.getTitle(), field.getTitleId()));
        }
    }

    public void onLostFocus() {
        super.onLostFocus();
        // The check comes after the parent's focus handling, so a blank value left by the user is
        // replaced by the title.
        if (model.getValue()==null || model.getValue().trim().isEmpty()) {
            component.setText(ScreenLocalisationUtil.chooseText(field.getTitle(), field.getTitleId()));
        }
    }

    public InputFieldModel getModel() {
        return model;
    }
}

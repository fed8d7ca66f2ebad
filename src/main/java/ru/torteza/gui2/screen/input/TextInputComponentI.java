package ru.torteza.gui2.screen.input;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;

import ru.torteza.input.model.field.text.TextField;

/**
 * Текстовый компонент ввода на метке с фоном-картинкой: fieldUp - поле не выбрано, fieldDown -
 * выбрано для ввода. При выборе слушатель получает модель поля и его клавиатуру; при
 * предупреждении текст красный.
 */
public class TextInputComponentI extends TextInputComponent {

    private final Icon fieldUp;
    private final Icon fieldDown;
    private Color normal;

    public TextInputComponentI(JLabel component, TextField field, Object value, InputComponentListener listener, Icon fieldUp, Icon fieldDown) {
        super(component, field, value, listener);
        this.fieldUp = fieldUp;
        this.fieldDown = fieldDown;
        this.normal = component.getForeground();
        if (fieldUp != null) {
            component.setIcon(fieldUp);
        }
    }

    @Override
    public void getFocus() {
        if (fieldDown != null) {
            component.setIcon(fieldDown);
        }
        listener.onSelect(this, model, field.getKeyboard());
    }

    @Override
    public void onLostFocus() {
        if (fieldUp != null) {
            component.setIcon(fieldUp);
        }
    }

    @Override
    public void setWarning(boolean warning) {
        component.setForeground(warning ? Color.RED : normal);
    }
}

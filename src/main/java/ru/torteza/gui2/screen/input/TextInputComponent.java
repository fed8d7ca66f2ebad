/*
 * Base for text input components. A TextFieldModel, built from the field's max length, prefix,
 * postfix, read-only flag and filter, holds the text. Each change is masked when the field is
 * secure, formatted by the field's data formatter and trimmed. It is then shown in a JLabel and
 * reported to the InputComponentListener. A value the validator rejects still counts as valid if
 * it fully matches the field's non-empty fail regex. In that case putData also adds "#invalid" =
 * "true" to the data. A mouse press registers user activity and calls the subclass's getFocus.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.textfield.FieldListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.gui2.screen.textfield.TextFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.text.TextField;

/**
 * Основу работы с текстовыми полями устанавливаем общее, для всех текстовых компонентов.
 *
 */
public abstract class TextInputComponent implements InputComponent {
    protected TextField field;
    protected JLabel component;
    protected InputFieldModel model;
    protected InputComponentListener listener;
    
    public TextInputComponent(JLabel component, TextField field, Object value, final InputComponentListener listener){
        this.field = field;
        this.listener = listener;        
        this.component = component;
        /**
         * todo: сделать блокировку перехода на другой компонент для основного интерфейса
         */
        component.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent evt) {
                UserAction.getInstance().update();
                getFocus();
            }
        });
        
        // The field definition fixes the prefix and postfix, which sit around the typed text in
        // the model.
        model = new TextFieldModel(field.getMaxLength(), field.getPrefix(), field.getPostfix(), field.isReadOnly(), field.getFilter());
        model.addListener(new FieldListener(){
            @Override
            public void onChange(String value) {
                // The pattern matches any single character, so every character, spaces included,
                // becomes '*': "12 34" shows as "*****".
                if (TextInputComponent.this.field.isSecure() && value != null){
                    value = value.replaceAll("\\W{1}|\\w{1}", "*");
                }
                // Formatting is applied to the masked text for secure fields, and the result is
                // trimmed before display.
                TextInputComponent.this.component.setText(TextInputComponent.this.field.getDataFormatter().format(value).trim());
                TextInputComponent.this.listener.onChange();
                
                
            }
        });
        
        model.setValue(field.getValue());
    }
    
    @Override
    public boolean isValid() {
        boolean valid = field.getValidator().validate(model.getValue());
        // The warning reflects only the validator, so a value accepted through the fail regex
        // below is still marked as a warning.
        setWarning(!model.getValue().isEmpty() && !valid);
        // String.matches needs the whole value to match. With a fail regex of "\\d+", a rejected
        // "123" is accepted but "12a" is not.
        if (!valid && field.getFailRegex() != null && !field.getFailRegex().isEmpty() && model.getValue().matches(field.getFailRegex())){
            return true;
        }
        return valid;
    }
    
    @Override
    public void putData(Map<String, Object> data) {
        // The value is the model's clear value, the modified value comes from the full model
        // value, and the shown text is the label text, masked for secure fields.
        InputElement ie = new InputElement(field.getId(), field.getTitle(), null, model.getClearValue(), field.getModificator().modify(model.getValue()), component.getText(), 0);
        ie.setFlags(field.getFlags());
        // Repeats the fail-regex test from isValid, so an accepted but invalid value is marked in
        // the shared data as well as being stored.
        if (!field.getValidator().validate(model.getValue()) && field.getFailRegex() != null && !field.getFailRegex().isEmpty() && model.getValue().matches(field.getFailRegex())){
            data.put("#invalid", "true");
        }
        data.put(field.getId(), ie);
    }
    
    @Override
    public void update(Map<String, Object> data) {
    }
    
    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public String getHelp() {
        return field.getHelp();
    }

    public InputFieldModel getModel() {
        return model;
    }
    public TextField getField() {
        return field;
    }

    @Override
    public String toString(){
        return "TextInputComponent{field="+field+"}";
    }
}

/*
 * Base for numeric input components. A NumericFieldModel, configured from the field's unit and
 * decimal digit counts, read-only flag and filter, holds the value. Each model change is mirrored
 * into a JLabel and reported to the InputComponentListener. Validation runs the field's validator
 * on the raw model value, and putData emits an InputElement holding the raw value, its modified
 * form and the shown text. A mouse press registers user activity and calls the subclass's
 * getFocus.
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
import ru.torteza.gui2.screen.textfield.NumericFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.numeric.NumericField;

/**
 * Основу работы с числовым полем устанавливаем общее, для всех числовых компонентов.
 *
 */
public abstract class NumericInputComponent implements InputComponent {
    protected NumericField field;
    protected JLabel component;
    protected InputFieldModel model;
    protected InputComponentListener listener;
    
    public NumericInputComponent(JLabel component, NumericField field, Object value, final InputComponentListener listener){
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
        
        // Unit and decimal counts come from the field definition, so the model's digit limits are
        // fixed for the component's lifetime.
        model = new NumericFieldModel(field.getUnitCount(), field.getDecimalCount(), field.isReadOnly(), field.getFilter());
        // The listener is registered before the initial value is set, so if setValue notifies
        // listeners, the label shows the field's starting value.
        model.addListener(new FieldListener(){
            @Override
            public void onChange(String value) {
                NumericInputComponent.this.component.setText(value);
                NumericInputComponent.this.listener.onChange();
            }
        });
        
        model.setValue(field.getValue());
    }
    
    @Override
    public boolean isValid() {
        boolean valid = field.getValidator().validate(model.getValue());
        // An empty value is never flagged with a warning, even when the validator rejects it. The
        // method still returns false in that case.
        setWarning(!model.getValue().isEmpty() && !valid);
        return valid;
    }
    
    @Override
    public void putData(Map<String, Object> data) {
        // The element carries the raw model value, the value passed through the field's
        // modificator, and the label text. It is stored under the field id whether or not the
        // value is valid.
        InputElement ie = new InputElement(field.getId(), field.getTitle(), null, model.getValue(), field.getModificator().modify(model.getValue()), component.getText(), 0);
        ie.setFlags(field.getFlags());
        data.put(field.getId(), ie);
    }
    
    @Override
    public void update(Map<String, Object> data) {
    }
    
    @Override
    public JComponent getComponent() {
        return component;
    }

    /**
     * Exposes the model so callers can change the value directly. The label and listener then
     * update through the change listener.
     */
    public InputFieldModel getModel() {
        return model;
    }

    @Override
    public String getHelp() {
        return field.getHelp();
    }

    @Override
    public String toString(){
        return "NumericInputComponent{field="+field+"}";
    }
}

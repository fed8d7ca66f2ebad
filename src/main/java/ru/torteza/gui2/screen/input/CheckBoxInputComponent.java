/*
 * Input component that maps a JCheckBox to a field value. It is checked when the incoming element
 * has a non-empty value other than "0", and unchecked otherwise. When checked, putData emits an
 * element built from the field's own id, title, value, text and flags. When unchecked, it stores
 * null under the field id. A click notifies the listener of a change, and a mouse press reports
 * this component as selected.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.checkbox.CheckBoxField;

/**
 * Компонент работы с чекбоксом, значение формируется по ключу
 *
 */
public class CheckBoxInputComponent implements InputComponent {
    private CheckBoxField field;
    private JCheckBox component;
    private InputComponentListener listener;

    public CheckBoxInputComponent(JCheckBox component, CheckBoxField field, Object value, final InputComponentListener listener) {
        this.component = component;
        this.field = field;
        this.listener = listener;
        // A press first registers user activity, then reports this component as selected through
        // getFocus.
        component.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent evt) {
                UserAction.getInstance().update();
                getFocus();
            }
        });
        // Toggling fires an action event, which tells the listener the value changed.
        component.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                CheckBoxInputComponent.this.listener.onChange();
            }
        });
        component.setText(field.getTitle());
        // Anything that is not an InputElement, null included, leaves the box unchecked.
        if (value != null && value instanceof InputElement){
            InputElement ie = (InputElement)value;
            if (ie.getValue() == null || ie.getValue().isEmpty()){
                component.setSelected(false);
            }
            else{
            // Only an exact "0" counts as off: "1" or "yes" check the box, "0" and "" do not.
            component.setSelected(! "0".equals(ie.getValue()));
            }
        }
        else {
            component.setSelected(false);
        }
        
    }

    @Override
    public boolean isValid() {
        // A checkbox is always valid. Both states are acceptable input.
        return true;
    }

    @Override
    public String getHelp() {
        return field.getHelp();
    }

    @Override
    public void putData(Map<String, Object> data) {
        // The emitted element takes its value from the field definition, not from the incoming
        // value, so every checked box of a field yields the same element.
        if (component.isSelected()){
            InputElement ie = new InputElement(field.getId(), field.getTitle(), null, field.getValue(), field.getValue(), field.getText(), 0);
            ie.setFlags(field.getFlags());
            data.put(field.getId(), ie);
        } else {
            // The key is written with a null value, which overwrites any value earlier stored
            // under this field id.
            data.put(field.getId(), null);
        }
    }

    @Override
    public void update(Map<String, Object> data) {
    }

    @Override
    public JComponent getComponent() {
        return component;
    }
    
    @Override
    public void getFocus(){
        // Selection is reported with no model or extra data.
        listener.onSelect(this, null, null);
    }
    
    @Override
    public void onLostFocus(){
    }
    
    @Override
    public String toString(){
        return "CheckBoxInputComponent{field="+field+"}";
    }

    @Override
    public void setWarning(boolean warning) {
    
    }
}

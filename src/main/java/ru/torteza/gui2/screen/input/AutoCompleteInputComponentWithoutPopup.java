/*
 * Input component for an auto-complete field, with a JLabel as display and an
 * AutoCompleteFieldModel holding the typed text. Every model change clears the chosen element,
 * looks up suggestions in the field's data store and mirrors the text into the label. It then
 * notifies the InputComponentListener. An exact title match among the suggestions becomes the
 * chosen element, and the rest fill autoCompletePopup. A mouse press re-runs that lookup. The
 * field is valid once an element is chosen or when it is optional. Only a chosen element is
 * written to the output data.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.textfield.AutoCompleteFieldModel;
import ru.torteza.gui2.screen.textfield.FieldListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.autocomplete.AutoCompleteField;

/**
 * Компонент работы с автозаполнением.
 *
 */
public abstract class AutoCompleteInputComponentWithoutPopup implements InputComponent {
    protected AutoCompleteField field;
    protected JLabel component;
    protected AutoCompleteFieldModel model;
    protected InputComponentListener listener;
    protected boolean selected;
    protected boolean warning;
    /**
     * The chosen element. It is null until a value is given at construction, a default exists, or
     * typed text exactly equals a suggestion's title.
     */
    protected InputElement complete;
    
    /**
     * Must be non-null by the time modelChanged gets past its early returns.
     */
    protected JScrollPopupMenu autoCompletePopup;

    
    public AutoCompleteInputComponentWithoutPopup(JLabel component, AutoCompleteField field, Object oValue, final InputComponentListener listener){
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
        
        model = new AutoCompleteFieldModel();
        InputElement val = null;
        // The model is set to an empty string before the listener is attached below, so this and
        // the initial value do not trigger onChange.
        model.setValue("");
        if (oValue instanceof InputElement) {
            val = (InputElement) oValue;
        } else {
            val = field.getDataStore().getDefaultElement();
        }
        if (val != null) {
            complete = val;
            model.setValue(val.getValueTitle());
            component.setText(val.getValueTitle());
        }
        
        model.addListener(new FieldListener(){
            @Override
            public void onChange(String value) {
                // Any edit drops the previous choice first. modelChanged can then set it again
                // only through an exact title match.
                complete = null;
                modelChanged(value);
                AutoCompleteInputComponentWithoutPopup.this.component.setText(value);
                AutoCompleteInputComponentWithoutPopup.this.listener.onChange();
            }
        });
    }
    
    @Override
    public boolean isValid() {
        // A non-optional field stays invalid while the text only partly matches. It becomes valid
        // once complete is set.
        return complete != null || field.isOptional();
    }
    
    @Override
    public void getFocus() {
        modelChanged(model.getValue());
    }
    
    @Override
    public void putData(Map<String, Object> data) {
        // When nothing is chosen, the map gets no entry for this field, and any earlier value
        // under that id is left as it was.
        if (complete != null) {
            complete.setKey(field.getId());
            complete.setKeyTitle(field.getTitle());
            complete.setKeyTitleId(field.getTitleId());
            data.put(field.getId(), complete);
        }
    }
    
    @Override
    public void update(Map<String, Object> data) {
    }
    
    
    @Override
    public String toString(){
        return "AutoCompleteInputComponent{field="+field+"}";
    }

    @Override
    public String getHelp() {
        return field.getHelp();
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    public void modelChanged(String value) {
        // Lookups are skipped for empty text, for text shorter than the field's minimum (with a
        // minimum of 3, "ab" is ignored), and while the label is disabled.
        if (value == null || value.isEmpty() || value.length() < field.getMinChars() || ! component.isEnabled()) {
            return;
        }
        List<InputElement> result = field.getDataStore().getElements(value, field.getMaxItems());
        
        // The match uses exact, case-sensitive title equality. The first match wins.
        for (InputElement ie : result) {
            if (value.equals(ie.getValueTitle())) {
                complete = ie;
                break;
            }
        }
        // The exact match is taken out of the suggestions, so the popup shows only the other
        // candidates.
        if (complete != null) {
            result.remove(complete);
        }
        // No popup is built when nothing is left, or when the store returned more than the field's
        // item limit.
        if (result.size() <= 0 || result.size() > field.getMaxItems()) {
            return;
        }
        autoCompletePopup.clearItems();
        for (InputElement ie : result) {
            JMenuItem item = new JMenuItem(ie.getValueTitle());
            autoCompletePopup.add(item);
        }
        // The popup is only shown or hidden once the label is inside a window. If it is already
        // visible, hiding and showing it again redisplays it with the new items.
        if (SwingUtilities.getWindowAncestor(component) != null) {
            if (autoCompletePopup.getItemsCount() == 0) {
                autoCompletePopup.hide();
            } else if (autoCompletePopup.isVisible()) {
                autoCompletePopup.hide();
                autoCompletePopup.show();
            } else {
                autoCompletePopup.show();
            }
        }
    }

}

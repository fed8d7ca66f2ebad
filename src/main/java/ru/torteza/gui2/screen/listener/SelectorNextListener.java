/*
 * Turns a chosen selector item into a result map and sends it to the screen listener as a "Next"
 * action. setSelectorField must be called before onSelect, because the entry built from the item
 * takes the field's id, title and flags.
 */
package ru.torteza.gui2.screen.listener;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;

import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;

/**
 * На нажатие кнопки селектора формируется результат.
 */
public class SelectorNextListener implements SelectorListener {

    private SelectorField selectorField;
    private ScreenListener listener;


    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void setSelectorField(SelectorField selectorField) {
        this.selectorField = selectorField;
    }

    public void onSelect(ComboBoxItem item, JButton button) {
        Map<String,Object> data = new LinkedHashMap<String, Object>();
        SelectorItem si = item.getItem();
        // The item's value is passed both as the raw and as the processed value, and its title as
        // the display text.
        InputElement ie = new InputElement(selectorField.getId(), selectorField.getTitle(), null, item.getValue(), item.getValue(), item.getTitle(), 0);
        ie.setFlags(selectorField.getFlags());
        data.put(selectorField.getId(), ie);
        if (si.getData()!=null){
            Data d = si.getData();
            StoreHelper.mergeData(data, d.getElements());
            if (d.getNestedData()!=null) {
                data.put(d.getNestedData().getId(), d.getNestedData().getData());
            }
            if (d.getSum()!=null) {
                data.put("#sum", d.getSum());
            }
        }
        // Custom data is put last, so it overwrites any earlier key with the same name, including
        // the selector's own entry, the nested data or "#sum".
        if (si.getCustomData()!=null) {
            data.putAll(si.getCustomData());
        }
        if (listener!=null){
            // The button is disabled before the action is sent and is handed to the cancel
            // listener. With no listener set, the map is built and dropped and the button stays
            // enabled.
            button.setEnabled(false);
            listener.onAction("Next",data,new SimpleCancelListener(button));
        }
    }

}

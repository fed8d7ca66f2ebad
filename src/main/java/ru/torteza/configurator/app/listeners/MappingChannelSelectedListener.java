/*
 * Keeps a map from row number to channel item in step with a two-column table. It also stops a
 * channel with a non-null object from being assigned to two rows. Column 0 holds the number as
 * text and column 1 holds the ComboBoxItem.
 */
package ru.torteza.configurator.app.listeners;

import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;

public class MappingChannelSelectedListener implements TableModelListener {

    private LazyInitializator initializator;
    private Map<Integer, ComboBoxItem> mappingComboBoxes;
    private TableModel tableModel;

    public MappingChannelSelectedListener(LazyInitializator initializator, Map<Integer, ComboBoxItem> mapping, TableModel model) {
        this.initializator = initializator;

        mappingComboBoxes = mapping;
        tableModel = model;
    }

    public void tableChanged(TableModelEvent e) {
        if (e.getType()==TableModelEvent.UPDATE) {
            ComboBoxItem it = (ComboBoxItem)tableModel.getValueAt(e.getFirstRow(), 1);
            // The old value is read before the map is updated because it is swapped into any
            // clashing row. For example, with row 1 set to A and row 2 set to B, choosing B for
            // row 1 stores B for row 1 and puts A into row 2.
            ComboBoxItem oldvalue = mappingComboBoxes.get(Integer.parseInt(tableModel.getValueAt(e.getFirstRow(), 0).toString()));
            if (it!=null) {
                mappingComboBoxes.put(Integer.parseInt(tableModel.getValueAt(e.getFirstRow(), 0).toString()), it);
                for (int i=0; i<tableModel.getRowCount(); i++) {
                    // Items with a null object may repeat; only the first row of the event is
                    // handled.
                    if (i!=e.getFirstRow()&&it.getObject()!=null&&it.equals((ComboBoxItem)tableModel.getValueAt(i, 1))) {
                        tableModel.setValueAt(oldvalue, i, 1);
                    }
                }
                initializator.setModifyState(true);
            }
        }
    }
}

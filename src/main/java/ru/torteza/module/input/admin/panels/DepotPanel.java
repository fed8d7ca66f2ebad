/*
 * Shows the rents from a LatestRent in a read-only five-column table. Each setRentTable call
 * clears the table and then refills it.
 */
package ru.torteza.module.input.admin.panels;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import ru.torteza.module.input.depot.LatestRent;

/**
 * Вкладка депо: таблица аренд точки за период.
 */
public class DepotPanel {

    private final JPanel panel = new JPanel(new BorderLayout());
    private final DefaultTableModel model = new DefaultTableModel(
            new Object[] {"id", "date", "client", "item", "amount"}, 0) {
        // Cells are never editable, so the table only displays what setRentTable loaded.
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public DepotPanel() {
        panel.add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
    }

    public void setRentTable(LatestRent latestRent) {
        // Clearing first means a reload never duplicates rows. If the rent list is null, the table
        // is left empty.
        model.setRowCount(0);
        if (latestRent.getRents() != null) {
            for (LatestRent.Rent r : latestRent.getRents()) {
                // The values go in id, date, client, item, amount order, which must match the
                // column headers above.
                model.addRow(new Object[] {r.getId(), r.getDate(), r.getClient(), r.getItem(), r.getAmount()});
            }
        }
    }

    public JPanel getPanel() {
        return panel;
    }
}

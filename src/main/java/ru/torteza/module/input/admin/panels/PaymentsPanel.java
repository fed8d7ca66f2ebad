/*
 * Shows payment and collection records in a read-only four-column table whose headers come from
 * the bundle in init. setRecords clears the table and refills it with one row per record.
 */
package ru.torteza.module.input.admin.panels;

import i18n.B;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import ru.torteza.module.input.admin.PaymentsCollectionRecord;

/**
 * Вкладка платежей: неотправленные платежи и инкассации очереди.
 */
public class PaymentsPanel {

    private final JPanel panel = new JPanel(new BorderLayout());
    /**
     * Four columns with no headers until init runs. Cells are never editable.
     */
    private final DefaultTableModel model = new DefaultTableModel(0, 4) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public PaymentsPanel() {
        panel.add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
    }

    public void init(Locale locale) {
        model.setColumnIdentifiers(new Object[] {
                B.get("AdminPanel.paymentsPanel.column.type", locale),
                B.get("AdminPanel.paymentsPanel.column.date", locale),
                B.get("AdminPanel.paymentsPanel.column.id", locale),
                B.get("AdminPanel.paymentsPanel.column.sum", locale)});
    }

    public void setRecords(PaymentsCollectionRecord[] records) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // calls. It prints two-digit day, month, hour, minute and second with a four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        model.setRowCount(0);
        // records must be non-null. The table has already been emptied before this loop runs.
        for (PaymentsCollectionRecord r : records) {
            // A missing date shows as a dash. The other values go in as they are, in type, date,
            // id, sum order to match the headers.
            model.addRow(new Object[] {r.getType(), r.getDate() == null ? "-" : sdf.format(r.getDate()),
                    r.getId(), r.getSum()});
        }
    }

    public JPanel getPanel() {
        return panel;
    }
}

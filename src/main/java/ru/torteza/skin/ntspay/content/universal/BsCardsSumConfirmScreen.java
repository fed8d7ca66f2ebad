/*
 * Builds the card payment sum confirmation as a data panel filled by fillRows above a two-column
 * sum table. fill rebuilds the table from empty on every call. Each key whose value is present in
 * the screen data adds one row with a localized title and the value's text.
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Подтверждение суммы оплаты картой ("cards-sum-confirm"): данные платежа, сумма к зачислению
 * ("#outcome"), комиссия ("#comm", нет - строки нет) и сумма списания с карты ("#income").
 */
public class BsCardsSumConfirmScreen extends BsBaseCommonScreen {
    /**
     * KEYS and TITLES are parallel arrays: index i pairs a data key with its bundle title key, so
     * both must keep the same length and order.
     */
    private static final String[] KEYS = {"#outcome", "#comm", "#income"};
    private static final String[] TITLES = {"sum.out", "sum.commission", "sum.card"};

    private JPanel dataPanel = new JPanel();
    private JPanel sumPanel = new JPanel(new TableLayout(new double[]{-1, -1}, new double[0]));

    public BsCardsSumConfirmScreen() {
        content.setLayout(new TableLayout(new double[]{-1}, new double[]{TableLayout.PREFERRED, 20, TableLayout.PREFERRED}));
        dataPanel.setOpaque(false);
        content.add(dataPanel, "0,0");
        sumPanel.setOpaque(false);
        content.add(sumPanel, "0,2");
    }

    @Override
    protected void fill() {
        fillRows(dataPanel, si.getData());
        sumPanel.removeAll();
        TableLayout tl = (TableLayout) sumPanel.getLayout();
        // Clears the rows left from the previous fill so numbering restarts at zero; without this,
        // each fill would append below the old rows.
        while (tl.getNumRow() > 0) {
            tl.deleteRow(0);
        }
        for (int i = 0; i < KEYS.length; i++) {
            Object sum = si.getData() == null ? null : si.getData().get(KEYS[i]);
            if (sum == null) {
                continue;
            }
            // A present sum takes the next free row, so a skipped key leaves no gap: without
            // "#comm", "#income" lands in row 1.
            int row = tl.getNumRow();
            tl.insertRow(row, TableLayout.PREFERRED);
            JLabel t = BsButtonFactory.createTextLabel();
            t.setText(bb.getString(TITLES[i]));
            sumPanel.add(t, "0," + row);
            JLabel v = BsButtonFactory.createTextLabel();
            v.setText(sum.toString());
            sumPanel.add(v, "1," + row);
        }
    }
}

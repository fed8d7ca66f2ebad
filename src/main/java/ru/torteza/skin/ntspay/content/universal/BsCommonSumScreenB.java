/*
 * Adds a list of the session pack's payments to the sum screen, placed in content row 2, the
 * filling row. fill calls super first, then rebuilds the list with one preferred-height row per
 * payment showing its ordinal and operation sum. A missing pack or payment list gives zero rows.
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Экран суммы торговой корзины ("sum-trade"): под данными - платежи пакета с их суммами.
 */
public class BsCommonSumScreenB extends BsCommonSumScreen {
    private JPanel packPanel;

    public BsCommonSumScreenB() {
        packPanel = new JPanel();
        packPanel.setOpaque(false);
        content.add(packPanel, "0,2,c,t");
    }

    @Override
    protected void fill() {
        super.fill();
        packPanel.removeAll();
        Pack pack = Session.getInstance().getPack();
        List<Payment> payments = pack == null ? null : pack.getPayments();
        int n = payments == null ? 0 : payments.size();
        double[] rows = new double[n];
        for (int i = 0; i < n; i++) {
            rows[i] = TableLayout.PREFERRED;
        }
        // A new layout on each fill sizes the table to the current count; three payments give rows
        // 0 to 2, labelled "1.", "2." and "3.".
        packPanel.setLayout(new TableLayout(new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED}, rows));
        for (int i = 0; i < n; i++) {
            JLabel t = BsButtonFactory.createTextLabel();
            t.setText((i + 1) + ".  ");
            packPanel.add(t, "0," + i);
            JLabel v = BsButtonFactory.createTextLabel();
            v.setText(String.valueOf(payments.get(i).getOperationSum()));
            packPanel.add(v, "1," + i);
        }
    }
}

/*
 * Lays out payment data above a fixed seven-row sum table and a CBC button, then keeps them
 * current through updateSums. The instance initializer builds the table once for both
 * constructors. fill sets localized titles, fills the data rows and initializes the CBC button
 * from the description. It then resets the sums by calling updateSums with only an empty amount.
 * Each value label keeps its title label under the client property "title", which show uses to
 * find the row and to hide or show the title and value together. setListener passes the same
 * ScreenListener on to the cbc listener.
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.cash.Sum;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.service.comission.SumResult;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Экран суммы: данные платежа (введённые значения) и суммы, которые шлёт модуль оплаты через
 * updateSums. "Далее" доступна, когда платёж можно провести, Назад/Отмена - пока возврат разрешён,
 * "PIN-код" (действие Cbc, ввод кода карты сдачи) - когда услуга сейчас принимает карту сдачи.
 */
public class BsCommonSumScreen extends BsBaseCommonScreen implements CommonSumScreen {
    protected JPanel dataPanel;
    protected JPanel sumPanel;
    private JLabel amount;
    private JLabel operation;
    private JLabel require;
    private JLabel minimum;
    private JLabel commission;
    private JLabel out;
    private JLabel change;
    /**
     * Title labels in row order; a label's index in this list equals its sumPanel row, which show
     * and isRowShown rely on.
     */
    private List<JLabel> titles = new ArrayList<JLabel>();
    private LabeledClickButton cbcButton;
    private SimpleActionListener cbc = new SimpleActionListener(ActionType.CBC);

    public BsCommonSumScreen() {
        super();
    }

    protected BsCommonSumScreen(Image background) {
        super(background);
    }

    {
        // Runs after the superclass constructor and before either constructor body, so both
        // constructors get the same content layout, sum rows and CBC button.
        content.setLayout(new TableLayout(new double[]{-1}, new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED, -1, TableLayout.PREFERRED}));
        dataPanel = new JPanel();
        dataPanel.setOpaque(false);
        content.add(dataPanel, "0,0");
        sumPanel = new JPanel(new TableLayout(new double[]{-1, -1},
                new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                        TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}));
        sumPanel.setOpaque(false);
        content.add(sumPanel, "0,1");
        amount = addSumRow(0);
        operation = addSumRow(1);
        require = addSumRow(2);
        minimum = addSumRow(3);
        commission = addSumRow(4);
        out = addSumRow(5);
        change = addSumRow(6);
        cbcButton = BsButtonFactory.createDialogButton("");
        cbcButton.addActionListener(cbc);
        content.add(cbcButton, "0,3,c,c");
    }

    /**
     * Puts the title in column 0 and the value in column 1 of the row and appends the title to
     * titles, so calls must go in row order 0 to 6 for list index and row to match.
     */
    private JLabel addSumRow(int row) {
        JLabel t = BsButtonFactory.createTextLabel();
        titles.add(t);
        sumPanel.add(t, "0," + row);
        JLabel v = BsButtonFactory.createTextLabel();
        v.setForeground(getSumColor());
        v.putClientProperty("title", t);
        sumPanel.add(v, "1," + row);
        return v;
    }

    protected Color getSumColor() {
        return BsConstants.textColor;
    }

    @Override
    protected void fill() {
        // The keys follow the row order of the addSumRow calls; a mismatch would put a title
        // beside the wrong value.
        String[] keys = {"sum.amount", "sum.operation", "sum.require", "sum.minimum", "sum.commission", "sum.out", "sum.change"};
        for (int i = 0; i < keys.length; i++) {
            titles.get(i).setText(bb.getString(keys[i]));
        }
        fillRows(dataPanel, si.getData());
        ScreenHelper.initButton(cbcButton, sd, ActionType.CBC, bb.getString("button.cbc"));
        // Resets the screen: the amount shows zero because row 0 is always visible, and the other
        // rows hide because their sums are null. Next and CBC are disabled, while Back and Home
        // are enabled.
        updateSums(new Sum(), null, null, null, null, null, false, true, false);
    }

    /**
     * Порядок как у вызова из BaseKeeperListener: внесено, сумма платежа, необходимо внести,
     * минимальная сумма, расчёт комиссии, полная комиссия, можно платить, можно вернуться, доступна
     * карта сдачи.
     */
    public void updateSums(Sum amount, Sum commission, Sum fee, Sum total, SumResult commissionResult, Sum change,
            boolean showChanges, boolean showAmount, boolean showCheck) {
        show(this.amount, amount);
        show(operation, commission);
        show(require, fee);
        show(minimum, total);
        show(this.commission, commissionResult == null ? null : commissionResult.getCommission());
        show(out, commissionResult == null ? null : commissionResult.getOut());
        show(this.change, commissionResult == null ? null : commissionResult.getChange());
        // showChanges drives Next, showAmount drives both Back and Home, and showCheck drives the
        // CBC button.
        naviPanel.getNextButton().setEnabled(showChanges);
        naviPanel.getBackButton().setEnabled(showAmount);
        naviPanel.getHomeButton().setEnabled(showAmount);
        cbcButton.setEnabled(showCheck);
    }

    @Override
    public void setListener(ScreenListener listener) {
        super.setListener(listener);
        cbc.setListener(listener);
    }

    private void show(JLabel label, Sum sum) {
        // The row is found through the title stored on the value label; the commission label was
        // made at row 4, so its title is titles.get(4).
        int row = titles.indexOf(label.getClientProperty("title"));
        boolean visible = isRowShown(row, sum);
        // A null sum still sets the text to a zero Sum, so a row kept visible, such as row 0,
        // shows zero instead of stale text.
        label.setText(sum == null ? new Sum(0).toString() : sum.toString());
        label.setVisible(visible);
        titles.get(row).setVisible(visible);
    }

    /**
     * Пустая сумма скрывает строку; "Внесено" (строка 0) видно всегда.
     */
    protected boolean isRowShown(int row, Sum sum) {
        return row == 0 || (sum != null && !sum.isEmpty());
    }
}

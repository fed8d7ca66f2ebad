/*
 * Numeric entry screen with four sum rows and a Calculate button in the extra panel. fill supplies
 * a default field when the description has none, builds the fields through the superclass and sets
 * the titles. It then shows the income and required sums, with the commission and out rows left
 * blank. Calculate sends EDIT with the entered data. updateData fills rows 2 and 3 only when the
 * data holds a SumResult under "sum-result".
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JLabel;

import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.listener.SimpleCancelListener;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.service.comission.SumResult;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Изменение суммы к зачислению ("digital-diff"): внесено ("income"), необходимо внести
 * ("require-diff-sum"), поле новой суммы "diff-sum" с цифровой клавиатурой. "Рассчитать" шлёт
 * Edit, расчёт модуль возвращает в updateData ("sum-result": комиссия и сумма к зачислению).
 */
public class BsDigitalDiffScreen extends BsNumericCommonScreen implements CommonDynamicScreen {
    private static final String[] TITLES = {"sum.amount", "sum.require", "sum.commission", "sum.out"};

    /**
     * Both arrays are indexed like TITLES: 0 amount, 1 require, 2 commission, 3 out.
     */
    private JLabel[] titles = new JLabel[TITLES.length];
    private JLabel[] values = new JLabel[TITLES.length];
    private LabeledClickButton calculate;

    public BsDigitalDiffScreen() {
        // Rows 0 to 3 hold the sums, row 4 is a 10-pixel gap, and row 5 holds the button spanning
        // both columns.
        extraPanel.setLayout(new TableLayout(new double[]{-1, -1}, new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED,
                TableLayout.PREFERRED, TableLayout.PREFERRED, 10, TableLayout.PREFERRED}));
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = BsButtonFactory.createTextLabel();
            extraPanel.add(titles[i], "0," + i);
            values[i] = BsButtonFactory.createTextLabel();
            extraPanel.add(values[i], "1," + i);
        }
        calculate = BsButtonFactory.createDialogButton("");
        calculate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Sends only when a listener is set and the input is ready. The button is disabled
                // before sending so repeated presses are blocked, and it is handed to the
                // SimpleCancelListener along with the request.
                if (listener != null && isReady()) {
                    calculate.setEnabled(false);
                    listener.onAction(ActionType.EDIT, getData(), new SimpleCancelListener(calculate));
                }
            }
        });
        extraPanel.add(calculate, "0,5,1,5,c,c");
    }

    @Override
    protected void fill() throws InitException {
        // A copy is changed so the given description stays as it was. The default field is
        // "diff-sum", with unit count 5, decimal count 2 and a digital keyboard whose extra key is
        // '.'. It is set before super.fill so that call sees the sequence.
        if (sd.getSequence() == null) {
            sd = sd.copy();
            NumericField nf = new NumericField();
            nf.setId("diff-sum");
            nf.setUnitCount(5);
            nf.setDecimalCount(2);
            nf.setKeyboard(new Keyboard(KeyboardType.Digital, '.'));
            nf.setTitle(bb.getString("diff.sum"));
            sd.setSequence(new FieldSequence(Arrays.asList(nf)));
        }
        super.fill();
        for (int i = 0; i < TITLES.length; i++) {
            titles[i].setText(bb.getString(TITLES[i]));
        }
        calculate.getJLabel().setText(bb.getString("diff.calculate"));
        // Screen data must be non-null here; a missing key leaves its row blank.
        show(0, si.getData().get("income"));
        show(1, si.getData().get("require-diff-sum"));
        show(2, null);
        show(3, null);
    }

    public void updateData(Map<String, Object> data) {
        Object sr = data == null ? null : data.get("sum-result");
        // Null data, or a "sum-result" of any other type, changes nothing and leaves the previous
        // values shown.
        if (sr instanceof SumResult) {
            show(2, ((SumResult) sr).getCommission());
            show(3, ((SumResult) sr).getOut());
        }
    }

    private void show(int row, Object sum) {
        // A null sum shows as an empty string.
        values[row].setText(sum == null ? "" : sum.toString());
    }
}

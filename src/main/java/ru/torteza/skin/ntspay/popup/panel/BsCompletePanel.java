/*
 * Builds the payment-data panels: a skin dialog with text, sum lines and answer buttons, where
 * each button's answer goes to the listener. init sets the bundle locale, looks up the service
 * name, reads the "pack" entry from the data map, formats the text, then calls show and after it
 * addButton. show must come before addButton, because addButton uses the dialog that show creates.
 * Subclasses override init and reuse show, addButton and sums. The outer panel is either a
 * full-screen background or a transparent window.
 */
package ru.torteza.skin.ntspay.popup.panel;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JPanel;

import ru.torteza.app.session.Pack;
import ru.torteza.cash.Sum;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.gui.bundle.RefsHelper;
import ru.torteza.service.comission.SumResult;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.bb;

/**
 * Завершение платежа ("complete", на месте экрана): услуга, суммы пакета ("pack" в данных) и
 * кнопка Ok. Основа панелей данных платежа: окно скина с текстом и кнопками, ответ кнопки уходит
 * слушателю.
 */
public class BsCompletePanel implements CompletePanel {
    /**
     * Outer container, kept for the panel's whole life. show only replaces its children.
     */
    private JPanel panel;
    /**
     * Replaced on every show and null before the first one, so calling addButton earlier throws
     * NullPointerException.
     */
    private BsDialogPanel dialogPanel;
    /**
     * May be null; button clicks are then ignored.
     */
    private PanelListener listener;

    public BsCompletePanel() {
        this(true);
    }

    /**
     * full - во весь экран, на фоне скина (панель показывают вместо экрана), иначе - окно.
     */
    protected BsCompletePanel(boolean full) {
        if (full) {
            // GridBagLayout with one unconstrained child centers the dialog at its preferred size
            // on the "bg" background.
            panel = new ImagePanel(BsImageStore.getInstance().getBackGround("bg"), true);
            panel.setLayout(new GridBagLayout());
        } else {
            // A BorderLayout child added without a constraint goes to CENTER and fills the window.
            panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
        }
    }

    public void init(CompleteInit init) {
        bb.setLocale(init.getLocale());
        String name = RefsHelper.get(init.getService(), init.getLocale()).getName();
        // A null data map, a missing "pack" key or a value of another type all give a null sum
        // result, so only the text is shown.
        Object pack = init.getData() == null ? null : init.getData().get("pack");
        // The amount is null here, so the deposited line falls back to the cash of the sum result.
        show(MessageFormat.format(bb.getString("complete.text"), name)
                + sums(pack instanceof Pack ? ((Pack) pack).getSumResult() : null, null));
        addButton(bb.getString("button.ok"), UserCase.Ok);
    }

    /**
     * Новое окно с текстом (html), кнопки добавляет addButton.
     */
    protected void show(String message) {
        // Drops the previous dialog and its buttons, so a repeated init does not stack them.
        panel.removeAll();
        dialogPanel = new BsDialogPanel();
        dialogPanel.setMessage(message);
        panel.add(dialogPanel.getPanel());
        panel.revalidate();
    }

    /**
     * The answer is captured for the listener as it is; null is a valid answer, for example for a
     * close button.
     */
    protected void addButton(String text, final Object answer) {
        ClickButton cb = dialogPanel.createButton(text);
        cb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The listener is read at click time, so setListener may come before or after
                // addButton.
                if (listener != null) {
                    listener.onUserAction(answer);
                }
            }
        });
    }

    /**
     * Строки "название: сумма" (html) - внесено, комиссия, к зачислению, сдача; пустые пропущены.
     */
    protected String sums(SumResult sr, Sum amount) {
        StringBuilder sb = new StringBuilder();
        // An explicit amount wins over sr.getCash(). With an amount given and sr null, only this
        // one line is produced.
        line(sb, "sum.amount", amount != null ? amount : sr == null ? null : sr.getCash());
        if (sr != null) {
            line(sb, "sum.commission", sr.getCommission());
            line(sb, "sum.out", sr.getOut());
            line(sb, "sum.change", sr.getChange());
        }
        return sb.toString();
    }

    private void line(StringBuilder sb, String key, Sum sum) {
        // Null and empty sums are skipped. Each line starts with <br> so it can be appended
        // straight after the heading text.
        if (sum != null && !sum.isEmpty()) {
            sb.append("<br>").append(bb.getString(key)).append(' ').append(sum);
        }
    }

    public JPanel getPanel() {
        return panel;
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }
}

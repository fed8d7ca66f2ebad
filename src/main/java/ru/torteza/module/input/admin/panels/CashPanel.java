/*
 * Builds the cash tab: two labels for the note and coin box contents, above a three-column grid of
 * four buttons that share one icon. Button captions stay empty until init is called with a locale.
 * The two labels stay empty until setCashInfo is called. The panel only lays out and exposes the
 * buttons; any actions are attached by other code through the getters.
 */
package ru.torteza.module.input.admin.panels;

import i18n.B;

import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import javax.swing.JLabel;
import ru.torteza.hardware.device.cashin.CashBox;

/**
 * Вкладка наличных: содержимое купюрного и монетного ящиков, инкассации, прием купюр.
 */
public class CashPanel {

    private JPanel panel = new JPanel();
    private LabeledClickButton cashMoneyCollection;
    private LabeledClickButton coinMoneyCollection;
    private LabeledClickButton enableCashButton;
    private LabeledClickButton disableCashButton;
    private JLabel cashInfo = new JLabel();
    private JLabel coinInfo = new JLabel();

    public CashPanel() {
        // Zero rows lets the grid grow as needed. Four buttons in three columns give two rows, and
        // the second row holds a single button.
        JPanel buttons = new JPanel(new GridLayout(0, 3, 10, 10));
        cashMoneyCollection = ButtonFactory.createStdButton("/icon/x48/cash.png");
        buttons.add(cashMoneyCollection);
        coinMoneyCollection = ButtonFactory.createStdButton("/icon/x48/cash.png");
        buttons.add(coinMoneyCollection);
        enableCashButton = ButtonFactory.createStdButton("/icon/x48/cash.png");
        buttons.add(enableCashButton);
        disableCashButton = ButtonFactory.createStdButton("/icon/x48/cash.png");
        buttons.add(disableCashButton);
        // Fixed two rows, one per box: notes first, then coins.
        JPanel info = new JPanel(new GridLayout(2, 1, 10, 10));
        info.add(cashInfo);
        info.add(coinInfo);
        // The layout is replaced here because the panel field was created with the default
        // FlowLayout.
        panel.setLayout(new BorderLayout(10, 10));
        panel.add(info, BorderLayout.NORTH);
        panel.add(buttons, BorderLayout.CENTER);
    }

    /**
     * Подписи кнопок на языке locale.
     */
    public void init(Locale locale) {
        // Each caption is looked up in the bundle by key. Calling init again with another locale
        // relabels the buttons in place.
        cashMoneyCollection.getTitleLabel().setText(B.get("AdminPanel.cashPanel.cashMoneyCollection.text", locale));
        coinMoneyCollection.getTitleLabel().setText(B.get("AdminPanel.cashPanel.coinMoneyCollection.text", locale));
        enableCashButton.getTitleLabel().setText(B.get("AdminPanel.cashPanel.enableCashButton.text", locale));
        disableCashButton.getTitleLabel().setText(B.get("AdminPanel.cashPanel.disableCashButton.text", locale));
    }

    public JPanel getPanel() {
        return panel;
    }

    public LabeledClickButton getCashMoneyCollection() {
        return cashMoneyCollection;
    }

    public LabeledClickButton getCoinMoneyCollection() {
        return coinMoneyCollection;
    }

    public LabeledClickButton getEnableCashButton() {
        return enableCashButton;
    }

    public LabeledClickButton getDisableCashButton() {
        return disableCashButton;
    }

    /**
     * Содержимое ящиков: сумма и число единиц каждого номинала.
     */
    public void setCashInfo(CashBox cashBox, CashBox coinBox) {
        // A null box shows a dash. Otherwise the text is the keeper's sum, a space, and then the
        // string form of the collection of its cash-unit values. The two boxes are handled
        // independently, so one can show a dash while the other shows its contents.
        cashInfo.setText(cashBox == null ? "-" : cashBox.getKeeper().getSum() + " " + cashBox.getKeeper().getCashUnits().values());
        coinInfo.setText(coinBox == null ? "-" : coinBox.getKeeper().getSum() + " " + coinBox.getKeeper().getCashUnits().values());
    }

}

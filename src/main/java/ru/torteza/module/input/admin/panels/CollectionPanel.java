/*
 * Builds the money collection tab: a scrolling list of MoneyCollection entries above a row of two
 * buttons. Data enters only through setMoneyCollections, which replaces the whole list. The user's
 * choice leaves through getSelected, so a handler on the print button can read the chosen entry.
 */
package ru.torteza.module.input.admin.panels;

import i18n.B;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.torteza.hardware.device.cashin.MoneyCollection;

/**
 * Вкладка инкассаций сервера: список инкассаций, запрос с сервера и печать дубликата выбранной.
 */
public class CollectionPanel {

    private final JPanel panel = new JPanel(new BorderLayout(10, 10));
    private final JList<MoneyCollection> list = new JList<MoneyCollection>();
    /**
     * The buttons are created during field initialisation, so they already exist when the
     * constructor adds them.
     */
    private final LabeledClickButton requestButton = ButtonFactory.createStdButton("/icon/x48/connect_to_network.png");
    private final LabeledClickButton printButton = ButtonFactory.createStdButton("/icon/x48/edit-copy.png");

    public CollectionPanel() {
        JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 10));
        buttons.add(requestButton);
        buttons.add(printButton);
        // The list takes the centre and stretches. The buttons stay at their preferred height
        // along the bottom.
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
    }

    public void init(Locale locale) {
        requestButton.getTitleLabel().setText(B.get("AdminPanel.collectionPanel.requestButton.text", locale));
        printButton.getTitleLabel().setText(B.get("AdminPanel.collectionPanel.printButton.text", locale));
    }

    public void setMoneyCollections(MoneyCollection[] collections) {
        // Replaces the list contents, and because setListData installs a new model, the current
        // selection is cleared too. Each entry is shown through its toString.
        list.setListData(collections);
    }

    public MoneyCollection getSelected() {
        // Returns null when nothing is selected, including when the list is empty.
        return list.getSelectedValue();
    }

    public JPanel getPanel() {
        return panel;
    }

    public LabeledClickButton getRequestButton() {
        return requestButton;
    }

    public LabeledClickButton getPrintButton() {
        return printButton;
    }
}

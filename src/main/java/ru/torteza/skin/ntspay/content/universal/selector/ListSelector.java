/*
 * Shows choices as a single-selection text list in a scroll pane and confirms them with an
 * external Next button. Selecting a row enables Next, and pressing Next passes the ComboBoxItem at
 * the selected index to the SelectorListener. init swaps in a new item array with matching titles,
 * keeping list rows and items index-aligned, and disables Next until a row is picked.
 */
package ru.torteza.skin.ntspay.content.universal.selector;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.listener.SelectorListener;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.bundle.FontFactory;

/**
 * Выбор из списка: строка выбирается касанием, "Далее" подтверждает.
 */
public class ListSelector implements Selector {
    private SelectorListener listener;
    private JButton nextButton;
    private JPanel panel;
    private JList<String> list;
    /**
     * Kept index-aligned with the list rows; empty until the first init.
     */
    private ComboBoxItem[] items = new ComboBoxItem[0];

    public ListSelector(SelectorListener listener, JButton nextButton) {
        this.listener = listener;
        this.nextButton = nextButton;
        panel = new JPanel(new TableLayout(new double[]{TableLayout.FILL}, new double[]{TableLayout.FILL}));
        panel.setOpaque(false);
        list = new JList<String>();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFont(FontFactory.getInstance().getRegularFont(28f));
        list.setForeground(BsConstants.textColor);
        list.setFixedCellHeight(60);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Next is enabled only while a row is selected; a cleared selection gives index -1
                // and disables it.
                ListSelector.this.nextButton.setEnabled(list.getSelectedIndex() >= 0);
            }
        });
        panel.add(new JScrollPane(list), "0,0");
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int i = list.getSelectedIndex();
                // The listener stays on the button for the panel's lifetime, so clicks while this
                // panel is not showing are ignored, as is index -1.
                if (panel.isShowing() && i >= 0) {
                    ListSelector.this.listener.onSelect(items[i], ListSelector.this.nextButton);
                }
            }
        });
    }

    public void init(ScreenDescription sd, ScreenInit si, ComboBoxItem[] items) {
        this.items = items;
        String[] titles = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            titles[i] = items[i].getTitle();
        }
        // Rows appear in item order, and Next stays disabled until a row is chosen.
        list.setListData(titles);
        nextButton.setEnabled(false);
    }

    public JPanel getPanel() {
        return panel;
    }
}

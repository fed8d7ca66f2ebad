/*
 * Shows choices as a grid of picture buttons, three per row, each button carrying its
 * ComboBoxItem. One shared action listener reads the item from the pressed button and passes it,
 * together with the button, to the SelectorListener. init rebuilds the grid for each item list and
 * hides the Next button. Subclasses change the button picture through getButtonImage or the button
 * itself through createButton.
 */
package ru.torteza.skin.ntspay.content.universal.selector;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import ru.torteza.gui.components.button.DataButton;
import ru.torteza.gui.screen.menu.MenuButtonHelper;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.listener.SelectorListener;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Выбор кнопкой: по кнопке на вариант, в три колонки; нажатие сразу выбирает, поэтому кнопка
 * "Далее" скрыта, "Назад" остаётся действием экрана.
 */
public class ButtonSelector implements Selector {
    protected SelectorListener listener;
    protected JButton nextButton;
    protected JPanel panel;
    private ActionListener itemListener;

    public ButtonSelector(SelectorListener listener, JButton backButton, JButton nextButton) {
        this.listener = listener;
        this.nextButton = nextButton;
        panel = new JPanel();
        panel.setOpaque(false);
        itemListener = new ActionListener() {
            @SuppressWarnings("unchecked")
            public void actionPerformed(ActionEvent e) {
                // Every button given this listener is a DataButton from createButton, which is
                // what the cast relies on.
                DataButton<ComboBoxItem> b = (DataButton<ComboBoxItem>) e.getSource();
                ButtonSelector.this.listener.onSelect(b.getData(), b);
            }
        };
    }

    public void init(ScreenDescription sd, ScreenInit si, ComboBoxItem[] items) {
        panel.removeAll();
        // Ceiling of length/3: 7 items give 3 rows and 0 items give 0, which is raised to 1 below
        // so the layout always has a row.
        int rows = (items.length + 2) / 3;
        double[] r = new double[Math.max(rows, 1)];
        for (int i = 0; i < r.length; i++) {
            r[i] = TableLayout.FILL;
        }
        panel.setLayout(new TableLayout(new double[]{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, r));
        for (int i = 0; i < items.length; i++) {
            DataButton<ComboBoxItem> b = createButton(items[i]);
            b.addActionListener(itemListener);
            // Item i goes to column i%3 and row i/3, centered in its cell; item 4 lands at column
            // 1, row 1.
            panel.add(b, (i % 3) + "," + (i / 3) + ",c,c");
        }
        // A choice is made by pressing an item, so Next is hidden on every init.
        nextButton.setVisible(false);
        // Components are replaced on a panel that may already be shown, so layout and painting are
        // redone.
        panel.revalidate();
        panel.repaint();
    }

    protected DataButton<ComboBoxItem> createButton(ComboBoxItem item) {
        DataButton<ComboBoxItem> b = new DataButton<ComboBoxItem>(item);
        BsButtonFactory.style(b);
        b.setIcon(BsImageStore.getInstance().getIcon(getButtonImage()));
        // The title is fitted to the icon width, or to 300 when the picture is missing.
        MenuButtonHelper.setTextOnButton(b, item.getTitle(), b.getIcon() == null ? 300 : b.getIcon().getIconWidth(), b.getFont());
        return b;
    }

    protected String getButtonImage() {
        return "/buttons/service/small.png";
    }

    public JPanel getPanel() {
        return panel;
    }
}

/*
 * Popup whose items go into a vertically stacked panel inside a scroll pane, not into the menu
 * itself. show sizes the pane to fit the first maxVisible items and opens it under the invoker, at
 * the invoker's width.
 */
package ru.torteza.gui2.screen.input;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * Список подсказок под полем ввода: пункты лежат в прокручиваемой панели, видно не больше
 * maxVisible пунктов.
 */
public class JScrollPopupMenu extends JPopupMenu {

    /**
     * Component the popup opens under and whose width it takes.
     */
    private final JComponent invoker;
    private final int maxVisible;
    private final JPanel items;
    private final JScrollPane scroll;

    public JScrollPopupMenu(JComponent invoker, int maxVisible) {
        this.invoker = invoker;
        this.maxVisible = maxVisible;
        setLayout(new BorderLayout());
        items = new JPanel();
        items.setLayout(new BoxLayout(items, BoxLayout.Y_AXIS));
        scroll = new JScrollPane(items, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        // The scroll pane is the popup's only direct child, and items live in the panel inside it.
        super.add(scroll, BorderLayout.CENTER);
    }

    /**
     * Overridden so that menu items land in the scrolling panel instead of the popup.
     */
    @Override
    public JMenuItem add(JMenuItem item) {
        items.add(item);
        return item;
    }

    public void clearItems() {
        items.removeAll();
    }

    public int getItemsCount() {
        return items.getComponentCount();
    }

    /**
     * Показывает список под полем, по его ширине.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void show() {
        int h = 0;
        // Height is the sum of the preferred heights of the first min(count, maxVisible) items.
        // For example, 10 items of 20 px with maxVisible 5 give 100 + 2 = 102 px, and the rest are
        // reached by scrolling. With no items the height is 2.
        int n = Math.min(getItemsCount(), maxVisible);
        for (int i = 0; i < n; i++) {
            Component c = items.getComponent(i);
            h += c.getPreferredSize().height;
        }
        scroll.setPreferredSize(new Dimension(invoker.getWidth(), h + 2));
        pack();
        // y equals the invoker's height, so the popup opens directly below the invoker.
        show(invoker, 0, invoker.getHeight());
    }

    @Override
    @SuppressWarnings("deprecation")
    public void hide() {
        setVisible(false);
    }
}

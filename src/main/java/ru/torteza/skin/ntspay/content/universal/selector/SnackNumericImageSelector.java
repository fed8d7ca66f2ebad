/*
 * A ButtonSelector grid where each button shows a product picture looked up by the item's value.
 * When no picture exists, the button keeps the default picture with the value and title as text.
 */
package ru.torteza.skin.ntspay.content.universal.selector;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import ru.torteza.gui.components.button.DataButton;
import ru.torteza.gui.screen.menu.MenuButtonHelper;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SelectorListener;
import ru.torteza.skin.ntspay.BsImageStore;

/**
 * Выбор снека: кнопка с картинкой товара (/icon/snack/<значение>.png), без картинки - номер и
 * название.
 */
public class SnackNumericImageSelector extends ButtonSelector {
    private ScreenListener screenListener;

    public SnackNumericImageSelector(SelectorListener listener, JButton homeButton, JButton nextButton) {
        super(listener, homeButton, nextButton);
    }

    public void setListener(ScreenListener screenListener) {
        this.screenListener = screenListener;
    }

    @Override
    protected DataButton<ComboBoxItem> createButton(ComboBoxItem item) {
        DataButton<ComboBoxItem> b = super.createButton(item);
        // Value 12, for example, looks for /icon/snack/12.png.
        ImageIcon icon = BsImageStore.getInstance().getIcon("/icon/snack/" + item.getValue() + ".png");
        if (icon != null) {
            // The product picture replaces the default one, and the text set by the parent is
            // cleared.
            b.setIcon(icon);
            b.setText(null);
        } else {
            // Replaces the parent's title text; value 12 and title T give "12. T", fitted to the
            // default picture's width or to 300.
            MenuButtonHelper.setTextOnButton(b, item.getValue() + ". " + item.getTitle(),
                    b.getIcon() == null ? 300 : b.getIcon().getIconWidth(), b.getFont());
        }
        return b;
    }
}

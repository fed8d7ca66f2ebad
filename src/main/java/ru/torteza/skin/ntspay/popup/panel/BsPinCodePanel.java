/*
 * Builds the card-code entry popup: a title, a code view, an error line, a keypad and two buttons,
 * all on a popup image. The constructor only lays these out, and the title and button texts stay
 * empty until init(Locale) fills them from the bundle. The getters expose the components, so
 * callers attach button listeners, write the code and error text into the labels and read the
 * keypad.
 */
package ru.torteza.skin.ntspay.popup.panel;

import info.clearthought.layout.TableLayout;

import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui.screen.popup.cbc.PinCodePanel;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.FontFactory;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.content.universal.BsKeyPad;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Ввод кода карты сдачи (16 цифр): заголовок, код, строка ошибки, цифровая клавиатура и кнопки
 * Активировать/Закрыть.
 */
public class BsPinCodePanel implements PinCodePanel {
    private JPanel panel;
    private JLabel titleLabel;
    private JLabel viewLabel;
    private JLabel failLabel;
    private BsKeyPad keyboard;
    private LabeledClickButton activateButton;
    private LabeledClickButton closeButton;

    public BsPinCodePanel() {
        panel = new ImagePanel(BsImageStore.getInstance().getImage("/elements/popup_pin.png"), true);
        panel.setOpaque(false);
        // Columns are a scaled 30 margin, two equal halves and a 30 margin. Rows are a margin,
        // then title, view and error at their preferred heights, then the keypad filling the rest,
        // the buttons and a margin.
        panel.setLayout(new TableLayout(new double[]{Scaler.x(30), TableLayout.FILL, TableLayout.FILL, Scaler.x(30)},
                new double[]{Scaler.y(20), TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                        TableLayout.FILL, TableLayout.PREFERRED, Scaler.y(20)}));
        titleLabel = new JLabel("", SwingConstants.CENTER);
        titleLabel.setFont(FontFactory.getInstance().getBoldFont(26f));
        titleLabel.setForeground(BsConstants.dialogTextColor);
        // The title, view and error labels and the keypad each span both halves, columns 1 to 2 in
        // their row.
        panel.add(titleLabel, "1,1,2,1");
        viewLabel = new JLabel("", SwingConstants.CENTER);
        viewLabel.setFont(FontFactory.getInstance().getBoldFont(34f));
        viewLabel.setForeground(BsConstants.dialogTextColor);
        panel.add(viewLabel, "1,2,2,2");
        failLabel = new JLabel("", SwingConstants.CENTER);
        failLabel.setFont(FontFactory.getInstance().getRegularFont(20f));
        // The error line is red and smaller than the title and view, and starts empty.
        failLabel.setForeground(BsConstants.textColorRed);
        panel.add(failLabel, "1,3,2,3");
        keyboard = new BsKeyPad();
        panel.add(keyboard.getPanel(), "1,4,2,4");
        // Created with empty text; the label text is set in init.
        activateButton = BsButtonFactory.createDialogButton("");
        // The activate button takes the left half and the close button the right half of the same
        // row.
        panel.add(activateButton, "1,5");
        closeButton = BsButtonFactory.createDialogButton("");
        panel.add(closeButton, "2,5");
    }

    public void init(Locale locale) {
        // The locale is set on the shared bundle class before any lookup, so every later
        // bb.getString call uses this locale too.
        bb.setLocale(locale);
        titleLabel.setText(bb.getString("pin.title"));
        activateButton.getJLabel().setText(bb.getString("pin.button.activate"));
        closeButton.getJLabel().setText(bb.getString("pin.button.close"));
    }

    public LabeledClickButton getActivateButton() {
        return activateButton;
    }

    public LabeledClickButton getCloseButton() {
        return closeButton;
    }

    /**
     * Package-private, unlike the other getters.
     */
    JLabel getTitleLabel() {
        return titleLabel;
    }

    public JLabel getViewLabel() {
        return viewLabel;
    }

    public JLabel getFailLabel() {
        return failLabel;
    }

    /**
     * The keypad is exposed through the GuiKeyboard type, so callers depend only on that
     * interface.
     */
    public GuiKeyboard getKeyboard() {
        return keyboard;
    }

    public JPanel getPanel() {
        return panel;
    }
}

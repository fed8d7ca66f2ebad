/*
 * Creates the skin's buttons and labels with shared styling. style() strips border, fill and focus
 * painting and centers text over the icon, so a button appears as its picture with text on top.
 * Labeled buttons take their size from their picture, plus a pressed picture named by adding
 * _press before .png. Navigation buttons read their pictures from the navi_coffee folder, and
 * labels differ only in font size, weight, color and alignment.
 */
package ru.torteza.skin.ntspay.factory;

import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.FontFactory;

/**
 * Кнопки и надписи скина: вид кнопки задаёт её картинка, надпись идёт поверх.
 */
public class BsButtonFactory {

    public static ClickButton createInfoButton() {
        ClickButton cb = new ClickButton();
        style(cb);
        cb.setIcon(BsImageStore.getInstance().getIcon("buttons/help_main.png"));
        return cb;
    }

    public static JLabel createInvitationLabel() {
        // Created empty and centered, in bold 34; the caller sets the text.
        JLabel l = new JLabel("", SwingConstants.CENTER);
        l.setFont(FontFactory.getInstance().getBoldFont(34f));
        l.setForeground(BsConstants.textColor);
        return l;
    }

    public static JLabel createSupportCoffeeTitleLabel() {
        JLabel l = new JLabel("", SwingConstants.CENTER);
        l.setFont(FontFactory.getInstance().getBoldFont(22f));
        l.setForeground(BsConstants.textColorWhite);
        return l;
    }

    public static JLabel createTitleLabel() {
        JLabel l = new JLabel("", SwingConstants.CENTER);
        l.setFont(FontFactory.getInstance().getBoldFont(30f));
        l.setForeground(BsConstants.textColor);
        return l;
    }

    /**
     * Left-aligned regular 24 in black; the universal screen uses it for field titles and value
     * labels.
     */
    public static JLabel createTextLabel() {
        JLabel l = new JLabel("", SwingConstants.LEFT);
        l.setFont(FontFactory.getInstance().getRegularFont(24f));
        l.setForeground(BsConstants.textColorBlack);
        return l;
    }

    public static LabeledClickButton createBackCoffeeButtonCompact() {
        return createNaviButton("back_compact.png");
    }

    public static LabeledClickButton createBackCoffeeButtonLeft() {
        return createNaviButton("back_left.png");
    }

    public static LabeledClickButton createHomeCoffeeButtonCompact() {
        return createNaviButton("home_compact.png");
    }

    public static LabeledClickButton createHomeCoffeeButtonLeft() {
        return createNaviButton("home_left.png");
    }

    public static LabeledClickButton createHomeCoffeeButtonRight() {
        return createNaviButton("home_right.png");
    }

    public static LabeledClickButton createHomeCoffeeButton() {
        return createNaviButton("home.png");
    }

    public static LabeledClickButton createNextCoffeeButtonCompact() {
        return createNaviButton("next_compact.png");
    }

    public static LabeledClickButton createNextCoffeeButtonRight() {
        return createNaviButton("next_right.png");
    }

    /**
     * Кнопка диалога и панелей: общая картинка, подпись поверх.
     */
    public static LabeledClickButton createDialogButton(String text) {
        // The dialog picture gives the size; the text goes on the button's label, not the button
        // itself.
        LabeledClickButton cb = createLabeledButton("/buttons/dialog.png");
        cb.getJLabel().setText(text);
        return cb;
    }

    /**
     * Клавиша экранной клавиатуры.
     */
    public static LabeledClickButton createKey(String text) {
        LabeledClickButton cb = createLabeledButton("/buttons/key.png");
        cb.getJLabel().setText(text);
        return cb;
    }

    /**
     * "home.png" becomes /buttons/navi_coffee/home.png, with home_press.png as its pressed
     * picture.
     */
    private static LabeledClickButton createNaviButton(String image) {
        return createLabeledButton("/buttons/navi_coffee/" + image);
    }

    /**
     * Package-private so ElementFactory can build labeled buttons with the same styling.
     */
    static LabeledClickButton createLabeledButton(String image) {
        LabeledClickButton cb = new LabeledClickButton();
        style(cb);
        cb.setIcon(BsImageStore.getInstance().getIcon(image));
        // The pressed picture comes from replacing ".png"; /buttons/key.png gives
        // /buttons/key_press.png.
        cb.setPressedIcon(BsImageStore.getInstance().getIcon(image.replace(".png", "_press.png")));
        // размер кнопки - по её картинке, подпись в метке поверх
        if (cb.getIcon() != null) {
            cb.setPreferredSize(new Dimension(cb.getIcon().getIconWidth(), cb.getIcon().getIconHeight()));
        }
        // The label text uses the same bold 24 and action color that style() sets on the button.
        cb.getJLabel().setFont(FontFactory.getInstance().getBoldFont(24f));
        cb.getJLabel().setForeground(BsConstants.actionTextColor);
        return cb;
    }

    public static void style(AbstractButton cb) {
        // Border, content fill, focus ring and opaque background are all turned off, so only the
        // icon and text are painted.
        cb.setBorderPainted(false);
        cb.setContentAreaFilled(false);
        cb.setFocusPainted(false);
        cb.setOpaque(false);
        // Text centered on both axes sits over the icon rather than beside it.
        cb.setHorizontalTextPosition(SwingConstants.CENTER);
        cb.setVerticalTextPosition(SwingConstants.CENTER);
        cb.setFont(FontFactory.getInstance().getBoldFont(24f));
        cb.setForeground(BsConstants.actionTextColor);
    }
}

/*
 * Binds service types, menu items and navigation rules to Swing buttons. Each entry point picks an
 * image from BsImageStore and, when the image is missing, falls back to caption text wrapped by
 * MenuButtonHelper.setTextOnButton. The stateful entry points keep the last bound object under the
 * client property "item", and most also keep the locale under "lang". They redo the image and text
 * work only when the new call differs from what is stored, but they set the enabled state on every
 * call. The plain init* methods do the drawing and are called by these entry points.
 */
package ru.torteza.skin.ntspay.utils;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import ru.torteza.gui.bundle.RefsHelper;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.IconifiedClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui.screen.menu.MenuButtonHelper;
import ru.torteza.gui.screen.menu.NaviRule;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ScreenType;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.skin.ntspay.BsImageStore;

public class ButtonHelper {

    /**
     * Client-property key shared by all stateful methods. A button rebound through a different
     * method therefore sees the previous object; if its type fails the instanceof check, the
     * button is fully redrawn.
     */
    private static final String keyItem = "item";
    /**
     * Client-property key for the locale used in the last draw. Comparing it with the new locale
     * decides whether the button is redrawn or only re-captioned.
     */
    private static final String langItem = "lang";
    private static final String keyFont = "font";

    //инициализация и привязка иконки и текста на кнопку
    public static void initButton(LabeledClickButton cb, String image, String text) {
        // The icon is looked up under /icon/service/ and, when found, replaces the caption
        // entirely. Otherwise the label icon is cleared and the text is wrapped to the button's
        // own icon width or, without an icon, to its current width.
        Icon icon = BsImageStore.getInstance().getIcon("/icon/service/" + image);

        if (icon != null) {
            cb.getJLabel().setIcon(icon);
            cb.getJLabel().setText(null);
        } else {
            cb.getJLabel().setIcon(null);
            if (cb.getIcon() != null) {
                MenuButtonHelper.setTextOnButton(cb, text, cb.getIcon().getIconWidth(), cb.getFont());
            } else {
                MenuButtonHelper.setTextOnButton(cb, text, cb.getSize().width, cb.getFont());
            }
        }
    }

    //инициализация и привязка иконки и текста на кнопку
    public static void initButton2(LabeledClickButton cb, String prefix, String bg, String image, String text) {

        // Three outcomes are tried in order: a prefixed image that is the whole button face, then
        // the plain service image drawn over the bg background, then caption text over bg. Each
        // pressed image is derived by turning every ".png" in the path into "_press.png", e.g.
        // "gas.png" gives "gas_press.png".
        if (BsImageStore.getInstance().getIcon("/icon/service/" + prefix + image) != null) {
            cb.setIcon(BsImageStore.getInstance().getIcon("/icon/service/" + prefix + image));
            cb.setPressedIcon(BsImageStore.getInstance().getIcon(("/icon/service/" + prefix + image).replace(".png", "_press.png")));
            cb.getJLabel().setIcon(null);
            cb.getJLabel().setText(null);
        } else if (BsImageStore.getInstance().getIcon("/icon/service/" + image) != null) {
            // When help_main.png loads, it only supplies the preferred size. Without it, the
            // preferred size is left as it was.
            ImageIcon icon1 = BsImageStore.getInstance().getIcon("buttons/help_main.png");
            if (icon1 != null) {
                cb.setPreferredSize(new Dimension(icon1.getIconWidth(), icon1.getIconHeight()));
            }
            cb.setIcon(BsImageStore.getInstance().getIcon(bg));
            cb.setPressedIcon(BsImageStore.getInstance().getIcon(bg.replace(".png", "_press.png")));

            ImageIcon icon = BsImageStore.getInstance().getIcon("/icon/service/" + image);

            if (cb.getIcon() != null) {
                // Service images wider than 80% of the background are scaled down to that width,
                // and the -1 height keeps the aspect ratio. E.g. a 200-pixel background gives a
                // 160-pixel limit, so a 180×90 image becomes 160×80 while a 150-pixel image is
                // kept. Without a bg icon, no scaling is done.
                if ((int) (0.8 * cb.getIcon().getIconWidth()) < icon.getIconWidth()) {
                    icon = new ImageIcon(icon.getImage().getScaledInstance((int) (0.8 * cb.getIcon().getIconWidth()), -1, Image.SCALE_SMOOTH));
                }
            }

            cb.getJLabel().setIcon(icon);

            cb.getJLabel().setText(null);
        } else {
            ImageIcon icon1 = BsImageStore.getInstance().getIcon("buttons/help_main.png");
            if (icon1 != null) {
                cb.setPreferredSize(new Dimension(icon1.getIconWidth(), icon1.getIconHeight()));
            }
            cb.setIcon(BsImageStore.getInstance().getIcon(bg));
            cb.setPressedIcon(BsImageStore.getInstance().getIcon(bg.replace(".png", "_press.png")));
            cb.getJLabel().setIcon(null);
            // The text width follows the bg icon when it loaded, otherwise the button's current
            // width.
            if (cb.getIcon() != null) {
                MenuButtonHelper.setTextOnButton(cb, text, cb.getIcon().getIconWidth(), cb.getFont());
            } else {
                MenuButtonHelper.setTextOnButton(cb, text, cb.getSize().width, cb.getFont());
            }
        }
    }

    //инициализация и привязка иконки и текста на кнопку
    public static void initGroupButton(IconifiedClickButton cb, String image, String text) {
        // Group icons come from /icon/group/, and the icon is set even when it is null, which
        // clears it. The caption goes into the separate title label, wrapped to that label's width
        // rather than the button's.
        Icon icon = BsImageStore.getInstance().getIcon("/icon/group/" + image);

        cb.getIconLabel().setIcon(icon);

        MenuButtonHelper.setTextOnButton(cb.getTitleLabel(), text, cb.getTitleLabel().getSize().width, cb.getFont());

    }

    //инициализация и привязка иконки и текста на кнопку
    public static void initGroup(LabeledClickButton cb, String image, String text) {

        // As in initGroupButton, the icon is set even if it is null. A null text clears the
        // caption so only the icon shows, which initCustomButton uses.
        Icon icon = BsImageStore.getInstance().getIcon("/icon/group/" + image);

        cb.getJLabel().setIcon(icon);

        if (text != null) {
            MenuButtonHelper.setTextOnButton(cb, text, cb.getSize().width, cb.getFont());
        } else {
            cb.getJLabel().setText(null);
        }

    }

    //установка свойств для кнопки-правила навигации
    public static void initButton(LabeledClickButton cb, NaviRule rule) {

        // The button is redrawn only when the cached object is not an equal NaviRule. No locale is
        // read or stored here.
        boolean needUpdate = false;
        Object obj = cb.getClientProperty(keyItem);

        if ((obj != null) && (obj instanceof NaviRule)) {
            NaviRule tmp = (NaviRule) obj;
            needUpdate = !rule.equals(tmp);
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            // isNext selects right.png, otherwise left.png. If the arrow image is missing,
            // rule.toString() becomes the caption.
            Icon icon = BsImageStore.getInstance().getIcon("buttons/navi/" + (rule.isNext() ? "right.png" : "left.png"));

            if (icon != null) {
                cb.getJLabel().setIcon(icon);
                cb.getJLabel().setText(null);
            } else {
                cb.getJLabel().setIcon(null);
                cb.getJLabel().setText(rule.toString());
            }

            // The rule is cached only after a redraw; an equal rule leaves the stored one in
            // place.
            cb.putClientProperty(keyItem, rule);
        }

        // Navigation buttons are enabled on every call, with no blocked check.
        cb.setEnabled(true);
    }

    //установка свойств для кнопки-группы
    public static void initButton(IconifiedClickButton cb, ServiceType st, Locale locale) {

        boolean needUpdate = false;
        Object obj = cb.getClientProperty(keyItem);

        if ((obj != null) && (obj instanceof ServiceType)) {
            ServiceType tmp = (ServiceType) obj;
            needUpdate = !st.equals(tmp);
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            initGroupButton(cb, st.getImage(), RefsHelper.get(st, locale).getName());
        } else {
            // For the same service type the icon is kept, and only the title is rewrapped when the
            // stored locale differs. This includes the case where no locale was stored yet, since
            // equals(null) is false.
            Locale l = (Locale) cb.getClientProperty(langItem);
            if (!locale.equals(l)) {
                MenuButtonHelper.setTextOnButton(cb.getTitleLabel(), RefsHelper.get(st, locale).getName(), cb.getTitleLabel().getSize().width, cb.getFont());
            }
        }

        cb.putClientProperty(keyItem, st);
        cb.putClientProperty(langItem, locale);

        // Boolean.TRUE.equals treats a null getBlocked() as not blocked, so only an explicit true
        // disables the button.
        cb.setEnabled(!Boolean.TRUE.equals(st.getBlocked()));
    }


    //установка свойств для кнопки-группы
    public static void initSmallButton(LabeledClickButton cb, ServiceType st, Locale locale) {

        boolean needUpdate = false;

        Object obj = cb.getClientProperty(keyItem);
        Locale l = (Locale) cb.getClientProperty(langItem);

        // Unlike the IconifiedClickButton variant, a locale change here forces the full redraw,
        // icon included, because initButton rebuilds icon and text together.
        if ((obj != null) && (obj instanceof ServiceType) && (locale.equals(l))) {
            ServiceType tmp = (ServiceType) obj;
            needUpdate = !st.equals(tmp);
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            initButton(cb, st.getImage(), RefsHelper.get(st, locale).getName());
        }

        // Both properties are stored on every call, even without a redraw, so the next call
        // compares against this one.
        cb.putClientProperty(keyItem, st);
        cb.putClientProperty(langItem, locale);

        cb.setEnabled(!Boolean.TRUE.equals(st.getBlocked()));
    }


    //установка свойств для кнопки-группы с возможностью блокировки
    public static void initSmallButton(LabeledClickButton cb, MenuItem mi, MenuItemState mis, Locale locale) {

        boolean needUpdate = false;

        Object obj = cb.getClientProperty(keyItem);
        Locale l = (Locale) cb.getClientProperty(langItem);

        // Menu items count as the same when their services share an id. A new MenuItem instance
        // for the same service therefore keeps the current drawing, though the new item is still
        // stored below.
        if ((obj != null) && (obj instanceof MenuItem) && (locale.equals(l))) {
            MenuItem tmp = (MenuItem) obj;
            needUpdate = tmp.getService().getId() != mi.getService().getId();
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            initButton(cb, mi.getService().getImage(), RefsHelper.get(mi.getService(), locale).getName());
        }

        cb.putClientProperty(keyItem, mi);
        cb.putClientProperty(langItem, locale);

        // A missing state enables the button. Blocked and Hidden both disable it, and any other
        // status enables it.
        if (mis == null || (mis.getButtonStatus() != ButtonStatus.Blocked && mis.getButtonStatus() != ButtonStatus.Hidden)) {
            cb.setEnabled(true);
        } else {
            cb.setEnabled(false);
        }

    }

    //установка свойств для кнопки-группы с возможностью блокировки
    public static void initSmallButton2(LabeledClickButton cb, String prefix, String bg, MenuItem mi, MenuItemState mis, Locale locale) {

        boolean needUpdate = false;

        Object obj = cb.getClientProperty(keyItem);
        Locale l = (Locale) cb.getClientProperty(langItem);

        if ((obj != null) && (obj instanceof MenuItem) && (locale.equals(l))) {
            MenuItem tmp = (MenuItem) obj;
            needUpdate = tmp.getService().getId() != mi.getService().getId();
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            // The change test is the same as in initSmallButton, but drawing goes through
            // initButton2 with the given prefix and background.
            initButton2(cb, prefix, bg, mi.getService().getImage(), RefsHelper.get(mi.getService(), locale).getName());
        }

        cb.putClientProperty(keyItem, mi);
        cb.putClientProperty(langItem, locale);

        if (mis == null || (mis.getButtonStatus() != ButtonStatus.Blocked && mis.getButtonStatus() != ButtonStatus.Hidden)) {
            cb.setEnabled(true);
        } else {
            cb.setEnabled(false);
        }

    }

    //установка свойств для кнопки-группы с возможностью блокировки
    public static void initSmallButton2(LabeledClickButton cb, String prefix, String bg, ServiceType st, Locale locale) {
        boolean needUpdate = false;

        Object obj = cb.getClientProperty(keyItem);
        Locale l = (Locale) cb.getClientProperty(langItem);

        if ((obj != null) && (obj instanceof ServiceType) && (locale.equals(l))) {
            // This is the ServiceType form of the method above: the blocked state comes from
            // getBlocked rather than from a MenuItemState.
            ServiceType tmp = (ServiceType) obj;
            needUpdate = !st.equals(tmp);
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            initButton2(cb, prefix, bg, st.getImage(), RefsHelper.get(st, locale).getName());
        }

        cb.putClientProperty(keyItem, st);
        cb.putClientProperty(langItem, locale);

        cb.setEnabled(!Boolean.TRUE.equals(st.getBlocked()));
    }


    //установка свойств для кнопки-группы с возможностью блокировки
    public static void initCustomButton(LabeledClickButton cb, ScreenType st, MenuItem mi, MenuItemState mis, Locale locale) {

        boolean needUpdate = false;

        Object obj = cb.getClientProperty(keyItem);
        Locale l = (Locale) cb.getClientProperty(langItem);

        if ((obj != null) && (obj instanceof MenuItem) && (locale.equals(l))) {
            MenuItem tmp = (MenuItem) obj;
            needUpdate = tmp.getService().getId() != mi.getService().getId();
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            // A null screen prefix becomes empty, so the image name is used unprefixed. Otherwise
            // the prefix is prepended to the file name, e.g. "big_" and "gas.png" give
            // "big_gas.png".
            String pref = st.getImgPrefix() == null ? "" : st.getImgPrefix();
            initButton(cb, pref + mi.getService().getImage(), RefsHelper.get(mi.getService(), locale).getName());
        }

        cb.putClientProperty(keyItem, mi);
        cb.putClientProperty(langItem, locale);

        if (mis == null || (mis.getButtonStatus() != ButtonStatus.Blocked && mis.getButtonStatus() != ButtonStatus.Hidden)) {
            cb.setEnabled(true);
        } else {
            cb.setEnabled(false);
        }

    }


    //установка свойств для кнопки-группы с возможностью блокировки
    public static void initCustomButton(LabeledClickButton cb, ScreenType scrt, ServiceType st) {

        boolean needUpdate = false;
        Object obj = cb.getClientProperty(keyItem);

        // Only the service type is compared and no locale is stored, since the caption is always
        // cleared by initGroup.
        if ((obj != null) && (obj instanceof ServiceType)) {
            ServiceType tmp = (ServiceType) obj;
            needUpdate = !tmp.equals(st);
        } else {
            needUpdate = true;
        }

        if (needUpdate) {

            // A null screen type and a null prefix both fall back to the unprefixed image name.
            String pref = scrt != null && scrt.getImgPrefix() != null ? scrt.getImgPrefix() : "";
            initGroup(cb, pref + st.getImage(), null);

        }

        cb.putClientProperty(keyItem, st);
        cb.setEnabled(!Boolean.TRUE.equals(st.getBlocked()));

    }

    //инициализация и привязка иконки и текста на кнопку
    public static void initBigButton(ClickButton cb, String image, String text) {
        // Face images are looked up under /buttons/main/. When one is missing, the operator
        // background and its pressed image are used instead, with the service name written on it.
        Icon icon = BsImageStore.getInstance().getIcon("/buttons/main/" + image);
        if (icon != null) {
            cb.setIcon(icon);
            cb.setPressedIcon(BsImageStore.getInstance().getIcon(("/buttons/main/" + image).replace(".png", "_press.png")));

            cb.setText(null);
        } else {
            cb.setIcon(BsImageStore.getInstance().getIcon("/buttons/service/operator.png"));
            cb.setPressedIcon(BsImageStore.getInstance().getIcon("/buttons/service/operator_press.png"));

            if (cb.getIcon() != null) {
                MenuButtonHelper.setTextOnButton(cb, text, cb.getIcon().getIconWidth(), cb.getFont());
            } else {
                MenuButtonHelper.setTextOnButton(cb, text, cb.getSize().width, cb.getFont());
            }
        }
    }

    //инициализация и привязка иконки и текста на кнопку
    public static void initCoffeeButton(ClickButton cb, String image, String text) {
        // This is the coffee variant of initBigButton. It also sets size, minimum, maximum and
        // preferred size to the loaded icon's dimensions, so layouts that honour these keep the
        // button at the image size.
        Icon icon = BsImageStore.getInstance().getIcon("/buttons/main_coffee/" + image);
        if (icon != null) {
            cb.setIcon(icon);

            cb.setPressedIcon(BsImageStore.getInstance().getIcon(("/buttons/main_coffee/" + image).replace(".png", "_press.png")));
            if (cb.getIcon() != null) {
                Dimension dim = new Dimension(cb.getIcon().getIconWidth(), cb.getIcon().getIconHeight());
                cb.setSize(dim);
                cb.setMinimumSize(dim);
                cb.setMaximumSize(dim);
                cb.setPreferredSize(dim);
            }

            cb.setText(null);
        } else {
            cb.setIcon(BsImageStore.getInstance().getIcon("/buttons/service/operator_coffee.png"));
            cb.setPressedIcon(BsImageStore.getInstance().getIcon("/buttons/service/operator_coffee_press.png"));

            if (cb.getIcon() != null) {
                Dimension dim = new Dimension(cb.getIcon().getIconWidth(), cb.getIcon().getIconHeight());
                cb.setSize(dim);
                cb.setMinimumSize(dim);
                cb.setMaximumSize(dim);
                cb.setPreferredSize(dim);
                MenuButtonHelper.setTextOnButton(cb, text, cb.getIcon().getIconWidth(), cb.getFont());
            } else {
                MenuButtonHelper.setTextOnButton(cb, text, cb.getSize().width, cb.getFont());
            }
        }
    }

    //установка свойств для кнопки-группы с возможностью блокировки
    public static void initMenuFaceButton(ClickButton cb, MenuItem mi, MenuItemState mis, Locale locale) {

        boolean needUpdate = false;
        Object obj = cb.getClientProperty(keyItem);
        Locale l = (Locale) cb.getClientProperty(langItem);

        // The button is redrawn when the service id or the locale changed; otherwise the existing
        // face and caption stay.
        if ((obj != null) && (obj instanceof MenuItem) && (locale.equals(l))) {
            MenuItem tmp = (MenuItem) obj;
            needUpdate = tmp.getService().getId() != mi.getService().getId();
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            initBigButton(cb, mi.getService().getImage(), RefsHelper.get(mi.getService(), locale).getName());
        }

        cb.putClientProperty(keyItem, mi);
        cb.putClientProperty(langItem, locale);

        // The same Blocked/Hidden rule as in initSmallButton applies.
        if (mis == null || (mis.getButtonStatus() != ButtonStatus.Blocked && mis.getButtonStatus() != ButtonStatus.Hidden)) {
            cb.setEnabled(true);
        } else {
            cb.setEnabled(false);
        }
    }

    //установка свойств для кнопки-группы с возможностью блокировки
    public static void initMenuFaceCoffeeButton(ClickButton cb, MenuItem mi, MenuItemState mis, Locale locale) {

        boolean needUpdate = false;
        Object obj = cb.getClientProperty(keyItem);
        Locale l = (Locale) cb.getClientProperty(langItem);

        if ((obj != null) && (obj instanceof MenuItem) && (locale.equals(l))) {
            MenuItem tmp = (MenuItem) obj;
            needUpdate = tmp.getService().getId() != mi.getService().getId();
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            initCoffeeButton(cb, mi.getService().getImage(), RefsHelper.get(mi.getService(), locale).getName());
        }

        cb.putClientProperty(keyItem, mi);
        cb.putClientProperty(langItem, locale);

        if (mis == null || (mis.getButtonStatus() != ButtonStatus.Blocked && mis.getButtonStatus() != ButtonStatus.Hidden)) {
            cb.setEnabled(true);
        } else {
            cb.setEnabled(false);
        }
    }


    //установка свойств для кнопки-группы с возможностью блокировки
    public static void initMenuFaceButton(ClickButton cb, ServiceType st, Locale locale) {

        boolean needUpdate = false;
        Object obj = cb.getClientProperty(keyItem);
        Locale l = (Locale) cb.getClientProperty(langItem);

        // A locale change forces a redraw, so the caption follows the current language.
        if ((obj != null) && (obj instanceof ServiceType) && (locale.equals(l))) {
            ServiceType tmp = (ServiceType) obj;
            needUpdate = !st.equals(tmp);
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            initBigButton(cb, st.getImage(), RefsHelper.get(st, locale).getName());
        }

        cb.putClientProperty(keyItem, st);
        cb.putClientProperty(langItem, locale);
        cb.setEnabled(!Boolean.TRUE.equals(st.getBlocked()));

    }


    //установка свойств для кнопки-группы с возможностью блокировки
    public static void initMenuFaceCoffeeButton(ClickButton cb, ServiceType st, Locale locale) {

        boolean needUpdate = false;
        Object obj = cb.getClientProperty(keyItem);

        // This variant neither reads nor stores the locale, so only a different service type
        // triggers initCoffeeButton.
        if ((obj != null) && (obj instanceof ServiceType)) {
            ServiceType tmp = (ServiceType) obj;
            needUpdate = !st.equals(tmp);
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            initCoffeeButton(cb, st.getImage(), RefsHelper.get(st, locale).getName());
        }

        cb.putClientProperty(keyItem, st);
        cb.setEnabled(!Boolean.TRUE.equals(st.getBlocked()));
    }


    /**
     * Group face buttons keep their current icon and get only a bold caption. The redraw test is
     * the same service-plus-locale check used by the other face buttons.
     */
    public static void initFaceGroupButton(ClickButton cb, ServiceType st, Locale locale) {

        boolean needUpdate = false;
        Object obj = cb.getClientProperty(keyItem);
        Locale l = (Locale) cb.getClientProperty(langItem);

        if ((obj != null) && (obj instanceof ServiceType) && (locale.equals(l))) {
            ServiceType tmp = (ServiceType) obj;
            needUpdate = !st.equals(tmp);
        } else {
            needUpdate = true;
        }

        if (needUpdate) {
            initFaceGroupButton(cb, RefsHelper.get(st, locale).getName());
        }

        cb.putClientProperty(keyItem, st);
        cb.putClientProperty(langItem, locale);
        cb.setEnabled(!Boolean.TRUE.equals(st.getBlocked()));
    }


    //текст на кнопке группы выводится жирным
    private static void initFaceGroupButton(ClickButton cb, String text) {
        // The wrap width comes from the current icon or, without one, from the button width.
        if (cb.getIcon() != null) {
            MenuButtonHelper.setTextOnButton(cb, text, cb.getIcon().getIconWidth(), cb.getFont());
        } else {
            MenuButtonHelper.setTextOnButton(cb, text, cb.getSize().width, cb.getFont());
        }
        // Bold is added by inserting <b> after the exact opening markup. If the text does not
        // contain that markup, String.replace finds nothing and the caption stays regular.
        cb.setText(cb.getText().replace("<html><p align='center'>", "<html><p align='center'><b>"));
    }

}

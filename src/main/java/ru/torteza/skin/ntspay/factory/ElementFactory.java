/*
 * Creates menu buttons with BsButtonFactory styling and fixed pictures. Service and main group
 * entries are plain ClickButtons, while special, big and small entries are labeled buttons sized
 * by their picture.
 */
package ru.torteza.skin.ntspay.factory;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.skin.ntspay.BsImageStore;

/**
 * Кнопки меню: услуги главного экрана, группы и сетки услуг групп.
 */
public class ElementFactory {

    public static ClickButton createServiceButton() {
        ClickButton cb = new ClickButton();
        BsButtonFactory.style(cb);
        cb.setIcon(BsImageStore.getInstance().getIcon("/buttons/service/operator.png"));
        return cb;
    }

    public static LabeledClickButton createMainSmallButton() {
        // Labeled, so the caller can set text on its label; the pressed picture is derived by
        // BsButtonFactory.
        return BsButtonFactory.createLabeledButton("/buttons/service/special.png");
    }

    public static ClickButton createGroupMainButton(boolean left) {
        ClickButton cb = new ClickButton();
        BsButtonFactory.style(cb);
        // left selects the left-hand picture; otherwise the right-hand one is used.
        cb.setIcon(BsImageStore.getInstance().getIcon(left ? "/buttons/group/main_left.png" : "/buttons/group/main_right.png"));
        return cb;
    }

    public static LabeledClickButton createBigGroupButton() {
        return BsButtonFactory.createLabeledButton("/buttons/service/big.png");
    }

    public static LabeledClickButton createSmallButton() {
        return BsButtonFactory.createLabeledButton("/buttons/service/small.png");
    }
}

/*
 * Static helpers that build a LabeledClickButton with an icon loaded by resource path and a fixed
 * preferred size. The two variants differ only in height.
 */
package ru.torteza.module.input.admin.panels;

import java.awt.Dimension;

import ru.torteza.system.util.ResourceLoader;

/**
 * Кнопки сервисного меню со значком из ресурсов.
 */
public class ButtonFactory {

    private ButtonFactory() {
    }

    public static LabeledClickButton createStdButton(String icon) {
        LabeledClickButton b = new LabeledClickButton(ResourceLoader.getIcon(icon));
        // Standard buttons are 230 pixels wide and 54 high. The big variant keeps the width and
        // grows to 128.
        b.setPreferredSize(new Dimension(230, 54));
        return b;
    }

    public static LabeledClickButton createBigButton(String icon) {
        LabeledClickButton b = new LabeledClickButton(ResourceLoader.getIcon(icon));
        b.setPreferredSize(new Dimension(230, 128));
        return b;
    }
}

/*
 * Loading this class sets the GUI's two skin factory class names to this skin's factories.
 */
package ru.torteza.skin;

import ru.torteza.gui.GuiOptions;

public class SkinLoader {

    static {
        GuiOptions.skinFactory = "ru.torteza.skin.ntspay.factory.BsComponentFactory";
        GuiOptions.skinFactory2 = "ru.torteza.skin.ntspay.factory.BsComponentFactory2";
    }
}

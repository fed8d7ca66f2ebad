/*
 * Universal screen preset to the digital keyboard type. The no-argument constructor uses the "bg"
 * background, and the protected one lets subclasses such as the coffee screens pass their own
 * image.
 */
package ru.torteza.skin.ntspay.content.universal;

import java.awt.Image;

import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.skin.ntspay.BsImageStore;

/**
 * Экран числового ввода ("digital", "numeric*"): поля и цифровая клавиатура.
 */
public class BsNumericCommonScreen extends BsUniversalCommonScreen {

    public BsNumericCommonScreen() {
        this(BsImageStore.getInstance().getBackGround("bg"));
    }

    protected BsNumericCommonScreen(Image background) {
        super(background, KeyboardType.Digital);
    }
}

package ru.torteza.application;

import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;

/**
 * Экран модуля в области содержимого, пока он показан, нажатия внешней клавиатуры идут его
 * слушателю клавиатуры.
 */
public class ContentScreenAdapterKbr extends ContentScreenAdapter {

    public ContentScreenAdapterKbr(CommonScreen screen) {
        super(screen);
    }

    @Override
    public void afterShow() {
        ExtKeyboard kbr = ExtKeyboard.getInstance();
        if (kbr != null) {
            // без слушателя экрана нажатия идут дальше, как обычные события клавиатуры
            KeyboardListener kl = screen.getKeyboardListener();
            kbr.getFocus(kl == null ? null : new ExtKeyboardAdapter(kl));
        }
    }

    @Override
    public void afterHide() {
        ExtKeyboard kbr = ExtKeyboard.getInstance();
        if (kbr != null) {
            kbr.disable();
        }
    }
}

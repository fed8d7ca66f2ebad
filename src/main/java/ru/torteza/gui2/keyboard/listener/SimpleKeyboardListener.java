/*
 * Turns keyboard presses into edits of one field model. Each press, Enter included, first calls
 * update on UserAction.getInstance(), and then a key or backspace changes the model.
 */
package ru.torteza.gui2.keyboard.listener;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;

/**
 * Нажатия клавиатуры - в модель поля: символ дописывается, backspace стирает последний. Enter
 * ничего не меняет.
 */
public class SimpleKeyboardListener implements KeyboardListener {

    private final InputFieldModel model;

    public SimpleKeyboardListener(InputFieldModel model) {
        // A null model is refused here, so the press methods never need to check it.
        if (model == null) throw new IllegalArgumentException("Нуждаюсь в InputFieldModel");
        this.model = model;
    }

    public void pressKey(char key) {
        UserAction.getInstance().update();
        // The model decides whether the character is kept.
        model.add(key);
    }

    public void pressBackspace() {
        UserAction.getInstance().update();
        model.clearLast();
    }

    public void pressEnter() {
        UserAction.getInstance().update();
    }
}

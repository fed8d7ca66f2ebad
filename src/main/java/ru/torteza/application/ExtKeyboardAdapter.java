package ru.torteza.application;

import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.hdw.dev.keyboard.ControlKey;
import ru.torteza.hdw.dev.keyboard.ExtKeyboardKeyListener;

/**
 * Передаёт нажатия внешней клавиатуры слушателю клавиатуры экрана. Без слушателя нажатия
 * пропадают.
 */
public class ExtKeyboardAdapter implements ExtKeyboardKeyListener {

    private final KeyboardListener listener;

    public ExtKeyboardAdapter(KeyboardListener listener) {
        this.listener = listener;
    }

    public void pressKey(ControlKey key) {
        if (listener == null) return;
        if (key == ControlKey.Enter) {
            listener.pressEnter();
        } else if (key == ControlKey.Correction) {
            listener.pressBackspace();
        }
    }

    public void pressKey(char key) {
        if (listener != null) listener.pressKey(key);
    }
}

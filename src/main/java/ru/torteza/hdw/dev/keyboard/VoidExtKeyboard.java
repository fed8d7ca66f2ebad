package ru.torteza.hdw.dev.keyboard;

/**
 * Клавиатура, которой нет: нажатий не передаёт
 */
public class VoidExtKeyboard extends ExtKeyboard {

    @Override
    public int getFocus(ExtKeyboardKeyListener el) {
        return 0;
    }

    @Override
    public int disable() {
        return 0;
    }
}

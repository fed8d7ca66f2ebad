package ru.torteza.hdw.dev.keyboard;

/**
 * Получатель нажатий внешней клавиатуры
 */
public interface ExtKeyboardKeyListener {

    void pressKey(ControlKey key);

    void pressKey(char key);
}

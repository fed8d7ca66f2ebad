package ru.torteza.gui2.keyboard;

/**
 * Takes the keys of an on-screen or outer keyboard for a screen.
 */
public interface KeyboardListener {

    /**
     * Нажата клавиша символа.
     */
    public void pressKey(char key);

    /**
     * Стереть последний символ.
     */
    public void pressBackspace();

    public void pressEnter();
}

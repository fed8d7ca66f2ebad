package ru.torteza.hdw.dev.keyboard;

/**
 * Внешняя клавиатура, одна на приложение. getInstance возвращает null до вызова setInstance.
 */
public abstract class ExtKeyboard {
    private static ExtKeyboard instance;

    public static ExtKeyboard getInstance() {
        return instance;
    }

    public static void setInstance(ExtKeyboard instance) {
        ExtKeyboard.instance = instance;
    }

    /**
     * Передавать нажатия слушателю el
     */
    public abstract int getFocus(ExtKeyboardKeyListener el);

    /**
     * Прекратить передачу нажатий
     */
    public abstract int disable();
}

/*
 * Wait popup for drink preparation, showing the given message on the coffee popup picture.
 */
package ru.torteza.skin.ntspay.popup.panel;

/**
 * Ожидание приготовления напитка.
 */
public class BsCoffeeWaitScreen extends BsWaitScreen {

    public BsCoffeeWaitScreen(String msg) {
        super(msg, "/elements/popup_coffee.png");
    }
}

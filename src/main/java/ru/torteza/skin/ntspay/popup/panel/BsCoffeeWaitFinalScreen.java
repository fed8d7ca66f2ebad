package ru.torteza.skin.ntspay.popup.panel;

/**
 * Ожидание в конце приготовления: напиток готов, его можно забрать.
 */
public class BsCoffeeWaitFinalScreen extends BsWaitScreen {

    public BsCoffeeWaitFinalScreen(String msg) {
        super(msg, "/elements/popup_coffee_final.png");
    }
}

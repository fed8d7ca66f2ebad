/*
 * Info screen that shows the context text over the coffee background image instead of the default
 * "bg" background.
 */
package ru.torteza.skin.ntspay.content.universal;

import ru.torteza.skin.ntspay.BsImageStore;

/**
 * Информационный экран кофейного автомата ("info-coffee-bonus").
 */
public class BsInfoCoffeeCommonScreen extends BsInfoContextCommonScreen {

    public BsInfoCoffeeCommonScreen() {
        super(BsImageStore.getInstance().getImage("bg_coffee.png"));
    }
}

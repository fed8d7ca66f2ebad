package ru.torteza.skin.ntspay.popup.panel;

/**
 * Диалог в оформлении кофейного автомата.
 */
public class BsDialogCoffeePanel extends BsDialogPanel {

    public BsDialogCoffeePanel() {
        super("/elements/popup_coffee.png");
    }
}

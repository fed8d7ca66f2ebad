package ru.torteza.skin.ntspay.content.universal;

import ru.torteza.skin.ntspay.BsImageStore;

/**
 * Ввод количества снеков ("snack-count"): числовое поле на фоне автомата.
 */
public class BsInfoSnackCountScreen extends BsNumericCommonScreen {

    public BsInfoSnackCountScreen() {
        super(BsImageStore.getInstance().getImage("bg_coffee.png"));
    }
}

package ru.torteza.skin.ntspay.content.universal;

import ru.torteza.skin.ntspay.BsImageStore;

/**
 * Экран оплаты напитка ("sum-coffee"): фон кофейного автомата, напиток и стоимость из данных.
 */
public class BsCommonSumScreenE extends BsCommonSumScreen {

    public BsCommonSumScreenE() {
        super(BsImageStore.getInstance().getImage("bg_coffee.png"));
    }
}

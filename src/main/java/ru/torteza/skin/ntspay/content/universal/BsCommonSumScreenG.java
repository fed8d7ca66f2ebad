package ru.torteza.skin.ntspay.content.universal;

import ru.torteza.skin.ntspay.BsConstants;

/**
 * Экран суммы "sum-important": заголовок (важное предупреждение описания) красным.
 */
public class BsCommonSumScreenG extends BsCommonSumScreen {

    public BsCommonSumScreenG() {
        titleLabel.setForeground(BsConstants.textColorRed);
    }
}

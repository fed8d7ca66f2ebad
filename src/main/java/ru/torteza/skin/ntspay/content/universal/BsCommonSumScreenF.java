/*
 * Sum screen variant whose value labels are orange, applied through the getSumColor hook when the
 * rows are built.
 */
package ru.torteza.skin.ntspay.content.universal;

import java.awt.Color;

import ru.torteza.skin.ntspay.BsConstants;

/**
 * Экран суммы "sum-orange": суммы оранжевым.
 */
public class BsCommonSumScreenF extends BsCommonSumScreen {

    @Override
    protected Color getSumColor() {
        return BsConstants.textColorOrange;
    }
}

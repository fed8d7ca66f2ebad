package ru.torteza.skin.ntspay.content.universal;

import ru.torteza.cash.Sum;

/**
 * Экран пополнения баланса ("sum-credit", EmptyInputModule): только внесённая сумма.
 */
public class BsCommonSumScreenCredit extends BsCommonSumScreen {

    @Override
    protected boolean isRowShown(int row, Sum sum) {
        return row == 0;
    }
}

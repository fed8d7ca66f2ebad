package ru.torteza.skin.ntspay.content.universal;

/**
 * Экран суммы по умолчанию (тип "sum").
 */
public class BsCommonSumScreenC extends BsCommonSumScreen {
}

package ru.torteza.skin.ntspay.content.universal;

/**
 * Экран суммы коммунального платежа ("sum-comunal"): данные платежа (лицевой счёт, период и
 * т.п.) и суммы.
 */
public class BsCommonSumScreenD extends BsCommonSumScreen {
}

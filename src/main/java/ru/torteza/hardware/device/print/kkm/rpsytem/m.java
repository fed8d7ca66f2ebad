package ru.torteza.hardware.device.print.kkm.rpsytem;

/**
 * Короткое имя, под которым драйвер вызывает ResultMessages.
 */
public class m extends ResultMessages {
}

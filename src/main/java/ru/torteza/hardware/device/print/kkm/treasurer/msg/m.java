package ru.torteza.hardware.device.print.kkm.treasurer.msg;

/**
 * Короткое имя, под которым драйвер вызывает TreasurerMessages.
 */
public class m extends TreasurerMessages {
}

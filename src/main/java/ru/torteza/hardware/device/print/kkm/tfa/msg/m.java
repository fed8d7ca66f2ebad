package ru.torteza.hardware.device.print.kkm.tfa.msg;

/**
 * Короткое имя, под которым драйвер вызывает TfaMessages.
 */
public class m extends TfaMessages {
}

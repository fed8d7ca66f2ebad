package ru.torteza.hardware.device.cashin.validator.ccnet;

/**
 * Устройство ответило на команду кодом 0x30 (неверная команда).
 */
public class WrongCommandException extends Exception {
}

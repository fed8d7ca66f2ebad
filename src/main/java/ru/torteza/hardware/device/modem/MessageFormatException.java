package ru.torteza.hardware.device.modem;

/**
 * Текст сообщения нельзя передать модему в текущем режиме
 */
public class MessageFormatException extends Exception {

    public MessageFormatException(String message) {
        super(message);
    }
}

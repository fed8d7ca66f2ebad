package ru.torteza.hdw;

/**
 * Ошибка, о которой устройство сообщило кодом ответа.
 */
public class CodeException extends Exception {

    public CodeException(String message) {
        super(message);
    }
}

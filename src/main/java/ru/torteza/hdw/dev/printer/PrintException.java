package ru.torteza.hdw.dev.printer;

/**
 * Ошибка печати, о которой сообщает принтер.
 */
public class PrintException extends Exception {

    public PrintException(String message) {
        super(message);
    }
}

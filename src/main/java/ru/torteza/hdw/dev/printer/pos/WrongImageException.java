package ru.torteza.hdw.dev.printer.pos;

/**
 * Изображение не подходит для печати (размеры вне допустимых).
 */
public class WrongImageException extends Exception {

    public WrongImageException(String message) {
        super(message);
    }
}

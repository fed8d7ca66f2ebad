package ru.torteza.input.model.field;

/**
 * Поле или экран не может быть подготовлен.
 */
public class InitException extends Exception {

    public InitException(String message) {
        super(message);
    }
}

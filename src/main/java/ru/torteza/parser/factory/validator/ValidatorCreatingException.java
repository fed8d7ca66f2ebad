package ru.torteza.parser.factory.validator;

/**
 * Проверку поля не удалось построить из описания.
 */
public class ValidatorCreatingException extends Exception {

    public ValidatorCreatingException(String message) {
        super(message);
    }

    public ValidatorCreatingException(String message, Throwable cause) {
        super(message, cause);
    }
}

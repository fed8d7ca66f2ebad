package ru.torteza.module.input;

/**
 * The module's description (scenario, screens) can not be read.
 */
public class DescriptionException extends Exception {

    public DescriptionException(Throwable cause) {
        super(cause);
    }
}

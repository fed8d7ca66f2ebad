package ru.torteza.module.input;

/**
 * The module can not be started.
 */
public class ModuleInitException extends Exception {

    public ModuleInitException(Throwable cause) {
        super(cause);
    }
}

package ru.torteza.module.input;

import ru.torteza.module.Module;
import ru.torteza.module.Restorable;

/**
 * Gathers the payment details from the user.
 */
public interface InputModule extends Module, Restorable {

    void start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException;
}

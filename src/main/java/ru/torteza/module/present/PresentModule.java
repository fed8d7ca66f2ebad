package ru.torteza.module.present;

import ru.torteza.module.input.Environment;

/**
 * Gives the gift of a payment, if any.
 */
public interface PresentModule {

    void takePresent(Environment environment);
}

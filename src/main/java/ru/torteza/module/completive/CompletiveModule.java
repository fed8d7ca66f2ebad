package ru.torteza.module.completive;

import ru.torteza.module.input.Environment;

/**
 * Decides where the user goes after the payment.
 */
public interface CompletiveModule {

    void start(Environment environment);
}

package ru.torteza.module.reinit;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

/**
 * Deals with what is left of the payment (change to a service, deferred payback...).
 */
public interface ReinitModule extends Module {

    void process(Environment environment);
}

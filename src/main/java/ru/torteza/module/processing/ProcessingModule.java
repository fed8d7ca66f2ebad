package ru.torteza.module.processing;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

/**
 * Sends the payment to the server (or the queue).
 */
public interface ProcessingModule extends Module {

    void process(Environment environment);
}

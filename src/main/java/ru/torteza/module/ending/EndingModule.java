package ru.torteza.module.ending;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

/**
 * Last screen of the payment.
 */
public interface EndingModule extends Module {

    void end(Environment environment);
}

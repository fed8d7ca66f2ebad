package ru.torteza.module.payout;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

/**
 * Chooses and gives the change.
 */
public interface PayoutModule extends Module {

    void startPayout(Environment environment);
}

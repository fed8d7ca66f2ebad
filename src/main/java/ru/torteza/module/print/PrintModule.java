/*
 * Contract with one method, print, which is given the running flow's Environment.
 */
package ru.torteza.module.print;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

/**
 * Prints the receipt.
 */
public interface PrintModule extends Module {

    void print(Environment environment);
}

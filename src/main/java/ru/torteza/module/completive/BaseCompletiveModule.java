/*
 * Holds the application context for subclasses and makes start a final entry point that passes the
 * environment straight to _start, which each subclass implements.
 */
package ru.torteza.module.completive;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.module.input.Environment;

/**
 * Template for completive modules.
 */
public abstract class BaseCompletiveModule implements CompletiveModule {

    protected ApplicationContext context;

    public BaseCompletiveModule(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public final void start(Environment environment) {
        _start(environment);
    }

    protected abstract void _start(Environment environment);
}

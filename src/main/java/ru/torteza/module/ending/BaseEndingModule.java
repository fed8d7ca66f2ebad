package ru.torteza.module.ending;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.intent.Intent;
import ru.torteza.module.input.Environment;

/**
 * Template for ending modules: end() registers this module before handing over to _end.
 */
public abstract class BaseEndingModule implements EndingModule {

    protected ApplicationContext context;

    public BaseEndingModule(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public final void end(Environment environment) {
        context.setModule(this);
        _end(environment);
    }

    protected abstract void _end(Environment environment);

    @Override
    public int getType() {
        return 10;
    }

    /**
     * Its dialogs close by their own timeouts.
     */
    @Override
    public int getInactivityTimeout() {
        return -1;
    }

    @Override
    public void cancel(Intent intent) {
        // Ignore
    }
}

package ru.torteza.module.payout;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.intent.Intent;
import ru.torteza.module.input.Environment;

/**
 * Template for payout modules: startPayout() registers this module before handing over to
 * _startPayout.
 */
public abstract class BasePayoutModule implements PayoutModule {

    protected ApplicationContext context;

    public BasePayoutModule(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public final void startPayout(Environment environment) {
        context.setModule(this);
        _startPayout(environment);
    }

    protected abstract void _startPayout(Environment environment);

    @Override
    public int getType() {
        return 4;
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

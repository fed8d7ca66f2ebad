package ru.torteza.module.entry;

import ru.torteza.intent.Intent;
import ru.torteza.module.TimeoutManager;

/**
 * Base of the entry (menu) modules: type 1; on inactivity the intent is run (back to the main menu).
 */
public abstract class BaseEntryModule implements EntryModule {

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getInactivityTimeout() {
        return TimeoutManager.getInstance().getTimeout(getType());
    }

    @Override
    public void cancel(Intent intent) {
        intent.process();
    }
}

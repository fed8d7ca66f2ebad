package ru.torteza.module;

import ru.torteza.intent.Intent;

/**
 * A step of the terminal's work (lock, menu, input, payment, processing...). The context keeps the
 * current one in its ModuleStore.
 */
public interface Module {

    /**
     * Module type code: 0 lock, 1 menu, 2 input, 3 payment, 5 processing, 9 reinit, 11 print.
     */
    int getType();

    /**
     * Seconds without user action after which ReturnService cancels the module; 0 or less - never.
     */
    int getInactivityTimeout();

    /**
     * Stop the module; the intent tells where to go afterwards.
     */
    void cancel(Intent intent);
}

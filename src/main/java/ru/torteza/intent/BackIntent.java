/*
 * Processing this intent calls restore on the target it was built with.
 */
package ru.torteza.intent;

import ru.torteza.module.Restorable;

/**
 * Back to the previous step: restores it.
 */
public class BackIntent implements Intent {

    private final Restorable target;

    public BackIntent(Restorable target) {
        this.target = target;
    }

    @Override
    public void process() {
        target.restore();
    }

    @Override
    public int getType() {
        // 3 is the back type in the Intent type list.
        return 3;
    }
}

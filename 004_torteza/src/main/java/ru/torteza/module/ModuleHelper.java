package ru.torteza.module;

import javax.swing.SwingUtilities;

import ru.torteza.cash.manager.CashManager;

/**
 * Static helpers shared by the modules.
 */
public class ModuleHelper {

    /**
     * Stops the cash acceptors a module may have left enabled. The keeper they filled stays with
     * its owner (the session's pack); nothing is taken from it here.
     */
    public static void releaseDevices() {
        CashManager.getDefaultInstance().disable();
    }

    /**
     * Runs a screen's cancel task (it gives the screen's controls back to the user) on the event
     * thread; a module that has no such task yet passes null.
     */
    public static void invoke(Runnable task) {
        if (task != null) {
            SwingUtilities.invokeLater(task);
        }
    }
}

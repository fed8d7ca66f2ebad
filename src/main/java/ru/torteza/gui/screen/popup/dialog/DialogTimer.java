/*
 * Keeps one shared list of shown dialogs and, on a one-second Swing timer, closes each one whose
 * time is up by calling its default action. A dialog joins through addDialog when shown and leaves
 * the list only by expiring. The timer starts with the first dialog and stops when the list is
 * empty.
 */
package ru.torteza.gui.screen.popup.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Timer;

import ru.torteza.gui.useraction.UserAction;

/**
 * Runs the default action of each shown dialog once its timeout has passed. Checks once a second on
 * the event thread; a dialog already closed by the user ignores its default action.
 */
public class DialogTimer {

    private static final DialogTimer instance = new DialogTimer();

    /**
     * Guarded by the instance lock, which both addDialog and check take.
     */
    private final List<DialogInterface> dialogs = new LinkedList<DialogInterface>();
    private final Timer timer;

    private DialogTimer() {
        timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                check();
            }
        });
    }

    public static DialogTimer getInstance() {
        return instance;
    }

    public synchronized void addDialog(DialogInterface dialog) {
        if (!dialogs.contains(dialog)) {
            dialogs.add(dialog);
        }
        // Restarts the timer after check has stopped it on an empty list.
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    private void check() {
        List<DialogInterface> expired = new LinkedList<DialogInterface>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Iterator<DialogInterface> it = dialogs.iterator(); it.hasNext();) {
                DialogInterface d = it.next();
                // Example: timeout 30 s, shown at t, expires on the first tick at or after t+30 s.
                // With isUseUserAction, a touch at t+25 s holds it until about t+55 s. The 1000L
                // keeps the product in long.
                if (now - d.getShowTime() >= d.getTimeOut() * 1000L
                        && (!d.isUseUserAction() || UserAction.getInstance().isElapsed(d.getTimeOut()))) {
                    it.remove();
                    expired.add(d);
                }
            }
            if (dialogs.isEmpty()) {
                timer.stop();
            }
        }
        // Default actions run after the lock is released, so a thread waiting in addDialog is not
        // held up while they work.
        for (DialogInterface d : expired) {
            d.processDefaultActon();
        }
    }
}

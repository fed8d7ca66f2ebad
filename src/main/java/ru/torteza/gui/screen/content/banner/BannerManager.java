/*
 * Singleton scheduler for banner rotation. Screens register tasks with addTask, and a Swing Timer
 * calls check every 1000 ms on the event thread. The timer starts with the first task and stops
 * once the list is empty, so it does not tick while nothing rotates.
 */
package ru.torteza.gui.screen.content.banner;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Timer;

/**
 * Rotates the banners on screen: checks once a second on the event thread and runs each task whose
 * show time is over.
 */
public class BannerManager {

    private static final BannerManager instance = new BannerManager();

    private final List<BannerManagerTask> tasks = new LinkedList<BannerManagerTask>();
    private final Timer timer;

    private BannerManager() {
        timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                check();
            }
        });
    }

    public static BannerManager getInstance() {
        return instance;
    }

    /**
     * Drops the tasks of the screen left behind.
     */
    public synchronized void reset() {
        tasks.clear();
    }

    public synchronized void addTask(BannerManagerTask task) {
        tasks.add(task);
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    /**
     * Due tasks are collected under the lock and run only after it is released. This way a task's
     * run can call addTask or reset without changing the list while it is being iterated.
     */
    private void check() {
        List<BannerManagerTask> due = new LinkedList<BannerManagerTask>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Iterator<BannerManagerTask> it = tasks.iterator(); it.hasNext();) {
                BannerManagerTask t = it.next();
                if (t.isDue(now)) {
                    it.remove();
                    due.add(t);
                }
            }
            // The stop happens under the same lock as addTask, so the two cannot interleave, and a
            // later addTask starts the timer again.
            if (tasks.isEmpty()) {
                timer.stop();
            }
        }
        for (BannerManagerTask t : due) {
            t.run();
        }
    }
}

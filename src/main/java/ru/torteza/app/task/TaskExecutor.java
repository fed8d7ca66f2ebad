/*
 * Runs each Task on a three-thread pool while a wait screen is shown, then returns the result on
 * the Swing event thread. execute sets the wait text and queues display of the screen, then
 * submits an ActiveRunnable and an ExecutorThread. The ExecutorThread runs the task, queues hiding
 * of the screen, quits the ActiveRunnable and queues a ResultRunnable that calls onResult. All
 * tasks share one WaitScreen and one pool, which submit also feeds.
 */
package ru.torteza.app.task;

import i18n.B;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;

/**
 * Класс, отвечает за выполнение UserActivity и Task
 *
 */
public class TaskExecutor {

    /**
     * Shared by every execute call, so each new task overwrites its text.
     */
    private WaitScreen waitScreen;
    private ApplicationContext applicationContext;
    private ExecutorService executorService;
    private Logger log;

    public TaskExecutor(ApplicationContext applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Нуждаюсь в ApplicationContext");
        }
        this.applicationContext = applicationContext;
        this.waitScreen = ComponentFactory.getInstance().createWaitScreen("");
        // Each execute call uses two pool jobs, so with three threads a second concurrent task or
        // a submitted callable may wait in the queue.
        executorService = Executors.newFixedThreadPool(3);
        log = Logger.getLogger("pay");
    }

    public TaskExecutor(ApplicationContext applicationContext, WaitScreen waitScreen) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Нуждаюсь в ApplicationContext");
        }
        this.applicationContext = applicationContext;
        this.waitScreen = waitScreen;
        executorService = Executors.newFixedThreadPool(3);
        log = Logger.getLogger("pay");
    }

    public void execute(final Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Нуждаюсь в Task");
        }
        waitScreen.setText(task.getMessage() != null ? task.getMessage() : B.get("Dialog.wait"));
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                applicationContext.showWait(waitScreen);
            }
        });
        // Submitted before the task job, so it starts first; ExecutorThread stops it with quit
        // once the task ends.
        ActiveRunnable ar = new ActiveRunnable(log);
        executorService.submit(ar);
        executorService.submit(new ExecutorThread(task, ar));
    }

    /**
     * Uses the same pool as execute but shows no wait screen; the caller gets the Future directly.
     */
    public Future submit(Callable callable) {
        return executorService.submit(callable);
    }

    private class ExecutorThread implements Runnable {

        private Task task;
        private ActiveRunnable ar;

        public ExecutorThread(Task task, ActiveRunnable ar) {
            this.task = task;
            this.ar = ar;
        }

        public void run() {
            Object obj = null;
            UserAction.getInstance().update();
            try {
                obj = task.execute();
            } catch (Throwable ex) {
                obj = ex;
            }

            // Queued before the ResultRunnable, and the event queue runs jobs in order, so the
            // wait screen is hidden by the time onResult runs.
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    applicationContext.showWait(null);
                }
            });
            ar.quit();
            EventQueue.invokeLater(new ResultRunnable(obj, task));
        }
    }

    private class ResultRunnable implements Runnable {

        private Object result;
        private Task task;

        public ResultRunnable(Object result, Task task) {
            this.result = result;
            this.task = task;
        }

        public void run() {
            task.onResult(result);
        }
    }
}

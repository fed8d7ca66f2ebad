/*
 * Runs tasks one at a time on a background thread in the order submitted. Each task's result, or
 * null if it threw, is passed to onResult on the event dispatch thread.
 */
package ru.torteza.configurator.task;

import java.awt.EventQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Выполняет задачи по одной, в порядке поступления, в отдельном потоке; результат каждой
 * задачи передается в ее onResult() в потоке событий.
 */
public class TaskExecutor {

    private static final Logger log = Logger.getLogger("gui");

    /**
     * A single worker keeps tasks strictly sequential; nothing here shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public void execute(final Task task) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                log.info("Задача: " + task.getName());
                Object result = null;
                try {
                    result = task.execute();
                } catch (Throwable th) {
                    // A failed task is logged and still gets onResult(null), so onResult must
                    // treat null as a failure.
                    log.error("Ошибка задачи " + task.getName(), th);
                }
                final Object res = result;
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        task.onResult(res);
                    }
                });
            }
        });
    }
}

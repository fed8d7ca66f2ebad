/*
 * Wraps a scenario AsyncTask as a terminal Task: execute and onResult pass straight to the wrapped
 * task, while the wait message is the localized Request.wait text for the locale fixed at
 * construction.
 */
package ru.torteza.module.input.advanced;

import java.util.Locale;

import ru.torteza.app.task.Task;
import ru.torteza.input.model.advanced.AsyncTask;

/**
 * Задача сценария в исполнителе задач терминала (с экраном ожидания).
 */
public class TaskAdapter implements Task {

    private final AsyncTask task;
    private final Locale locale;

    public TaskAdapter(AsyncTask task, Locale locale) {
        this.task = task;
        this.locale = locale;
    }

    public String getMessage() {
        return i18n.B.get("Request.wait", locale);
    }

    public Object execute() {
        return task.execute();
    }

    public void onResult(Object result) {
        task.onResult(result);
    }
}

package ru.torteza.input.model.advanced;

import java.util.Map;

import ru.torteza.input.model.advanced.actions.dialog.DialogAction;

/**
 * Окружение, в котором выполняется сценарий (реализует модуль ввода).
 */
public interface Environment {

    void showDialog(DialogAction dialog);

    /**
     * Переход к экрану сценария (или "pay", "exit", "previous") с данными контекста.
     */
    void showScreen(String nextScreen, Map<String, Object> localData);

    void showError(Exception ex);

    /**
     * Выполняет задачу вне потока экрана; ее onResult продолжает сценарий.
     */
    void execute(AsyncTask task);

    AdvancedHardwareApi getHardwareApi();
}

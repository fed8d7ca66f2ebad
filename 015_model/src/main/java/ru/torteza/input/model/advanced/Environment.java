package ru.torteza.input.model.advanced;

import ru.torteza.input.model.advanced.actions.dialog.DialogAction;

/**
 * Окружение, в котором выполняется сценарий (реализует модуль ввода).
 */
public interface Environment {

    void showDialog(DialogAction dialog);

    void showError(Exception ex);
}

/*
 * Checked exception an ActionElement throws when a step fails; ActionContext.execute catches it,
 * logs it, shows it through the environment and cancels the script.
 */
package ru.torteza.input.model.advanced.actions;

/**
 * Ошибка выполнения элемента сценария.
 */
public class ExecuteException extends Exception {

    public static final long serialVersionUID = 0L;

    public ExecuteException(String message) {
        super(message);
    }

    public ExecuteException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExecuteException(Throwable cause) {
        super(cause);
    }
}

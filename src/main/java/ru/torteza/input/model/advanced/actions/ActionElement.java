package ru.torteza.input.model.advanced.actions;

import java.io.Serializable;

/**
 * Элемент сценария. Выполнив свою работу, элемент сам продолжает сценарий вызовом
 * context.execute() (или не вызывает его, если ждет пользователя или устройство).
 */
public interface ActionElement extends Serializable {

    void execute(ActionContext context) throws ExecuteException;
}

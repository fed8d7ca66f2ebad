package ru.torteza.input.model.advanced.actions.cardmodule;

/**
 * Результат операции карточного модуля, запрошенной сценарием.
 */
public interface CardModuleRequestListener {

    void onResult(CardModuleResponseData data);

    void onError(Exception ex);
}

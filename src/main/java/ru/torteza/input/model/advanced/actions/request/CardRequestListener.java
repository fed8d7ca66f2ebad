package ru.torteza.input.model.advanced.actions.request;

/**
 * Получает дорожку карты, прочитанную по запросу сценария (null - не прочитана).
 */
public interface CardRequestListener {

    void onResult(String track);
}

package ru.torteza.module.input.ntscoffee;

/**
 * Итог проверки состояния кофейного автомата.
 */
public interface StatusActionListener {

    void onSuccess();

    /**
     * @param object статус автомата (StatusCM), ошибка связи (Exception) или текст
     */
    void onError(Object object);
}

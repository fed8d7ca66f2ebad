package ru.torteza.module.input.template;

import java.util.Map;

/**
 * Callbacks from the template input module: finished or cancelled input, and requests for
 * calculation, offers or restore.
 */
public interface TemplateModuleListener {
    /**
     * Вызывается при завершении ввода данных.
     *
     * @param result - результаты работы модуля
     */
    void onResult(Map<String, Object> result);

    /**
     * Завершение ввода данных без отправки результатов
     */
    void onCancel();

    /**
     * Запрос на расчет итоговых данных.
     */
    void onCalculate();

    /**
     * Запрос на предложение услуг
     */
    void onOffer();

    /**
     * Начало заполнения шаблона - кнопка восстановить
     */
    void onRestore();
}

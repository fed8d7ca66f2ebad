package ru.torteza.input.model.advanced;

import java.io.Serializable;

/**
 * Задача сценария, которая выполняется вне потока экрана: execute() - работа (результат или
 * пойманная ошибка как значение), onResult() - обработка результата.
 */
public interface AsyncTask extends Serializable {

    Object execute();

    void onResult(Object result);
}

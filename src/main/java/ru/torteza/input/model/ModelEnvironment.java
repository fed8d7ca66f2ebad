package ru.torteza.input.model;

import java.util.Map;

/**
 * Что поле формы видит при инициализации: данные, собранные к этому шагу.
 */
public interface ModelEnvironment {

    Map<String, Object> getData();
}

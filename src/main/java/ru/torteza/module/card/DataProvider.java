package ru.torteza.module.card;

import java.util.Map;

/**
 * Источник данных платежа для экранов модуля карт.
 */
public interface DataProvider {

    Map<String, Object> getData();
}

/*
 * Returns a new empty HashMap on each call, so callers may fill it without affecting later calls;
 * UniversalGuiListener uses it when no DataProvider is given.
 */
package ru.torteza.module.card;

import java.util.HashMap;
import java.util.Map;

/**
 * Источник данных без данных.
 */
public class DataProviderAdapter implements DataProvider {

    @Override
    public Map<String, Object> getData() {
        return new HashMap<String, Object>();
    }
}

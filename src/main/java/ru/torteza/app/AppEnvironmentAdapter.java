/*
 * Gives every listener callback an empty body. A subclass overrides only the requests it handles,
 * and the rest of AppEnvironment's broadcasts are dropped silently.
 */
package ru.torteza.app;

import java.util.Map;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;

/**
 * Ignores every request; override the ones needed.
 */
public abstract class AppEnvironmentAdapter implements AppEnvironmentListener {

    public void open(ProviderType type) {
    }

    public void open(ProviderType type, Map<String, Object> data) {
    }

    public void open(MenuItem menuItem) {
    }

    public void open(MenuItem menuItem, Map<String, Object> data) {
    }

    public void open(Integer label) {
    }

    public void addAdvEvent(Integer bannerId, AdvStatisticType type) {
    }
}

/*
 * Declares the six callbacks that AppEnvironment forwards one to one: opening a provider type or a
 * menu item, each with or without a data map, opening a label, and counting one banner event.
 */
package ru.torteza.app;

import java.util.Map;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;

/**
 * Receives the requests made through AppEnvironment.
 */
public interface AppEnvironmentListener {

    public void open(ProviderType type);

    public void open(ProviderType type, Map<String, Object> data);

    public void open(MenuItem menuItem);

    public void open(MenuItem menuItem, Map<String, Object> data);

    public void open(Integer label);

    public void addAdvEvent(Integer bannerId, AdvStatisticType type);
}

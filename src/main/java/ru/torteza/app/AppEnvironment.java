/*
 * Broadcasts navigation requests and banner statistics from any part of the program to every
 * registered listener through one shared instance. Each call is passed on to the listeners in the
 * order they were added. With no listeners a request does nothing. The copy-on-write list lets
 * addListener run while a broadcast is looping: the loop keeps iterating over the list as it was
 * when it started.
 */
package ru.torteza.app;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;

/**
 * Lets any part of the program open a service, a provider or a menu label, and count banner
 * events. Each request goes to every registered listener.
 */
public class AppEnvironment {

    private static final AppEnvironment instance = new AppEnvironment();

    private final List<AppEnvironmentListener> listeners = new CopyOnWriteArrayList<>();

    public static AppEnvironment getInstance() {
        return instance;
    }

    public void addListener(AppEnvironmentListener listener) {
        listeners.add(listener);
    }

    public void open(ProviderType type) {
        for (AppEnvironmentListener l : listeners) {
            l.open(type);
        }
    }

    public void open(ProviderType type, Map<String, Object> data) {
        for (AppEnvironmentListener l : listeners) {
            l.open(type, data);
        }
    }

    public void open(MenuItem menuItem) {
        for (AppEnvironmentListener l : listeners) {
            l.open(menuItem);
        }
    }

    public void open(MenuItem menuItem, Map<String, Object> data) {
        for (AppEnvironmentListener l : listeners) {
            l.open(menuItem, data);
        }
    }

    public void open(Integer label) {
        for (AppEnvironmentListener l : listeners) {
            l.open(label);
        }
    }

    public void addAdvEvent(Integer bannerId, AdvStatisticType type) {
        for (AppEnvironmentListener l : listeners) {
            l.addAdvEvent(bannerId, type);
        }
    }

    /**
     * Turns a list into one broadcast per id. For example, ids [3, 7] give each listener
     * addAdvEvent(3, type) and then addAdvEvent(7, type); an empty list sends nothing.
     */
    public void addAdvEvent(List<Integer> bannerIds, AdvStatisticType type) {
        for (Integer id : bannerIds) {
            addAdvEvent(id, type);
        }
    }
}

/*
 * Turns advertising events from the application environment into timestamped AdvStatistic records
 * in the store, which writes each one to its file at once. Only addAdvEvent acts; the open
 * notifications for providers, menu items and services are ignored here.
 */
package ru.torteza.application.statistic.adv;

import java.util.Date;
import java.util.Map;

import ru.torteza.app.AppEnvironmentListener;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;

/**
 * Рекламные события окружения (показ, нажатие баннера ...) - в хранилище статистики
 */
public class AdvStatisticEnviromentListener implements AppEnvironmentListener {

    private final AdvStatisticStore store;

    public AdvStatisticEnviromentListener(AdvStatisticStore store) {
        this.store = store;
    }

    @Override
    public void addAdvEvent(Integer id, AdvStatisticType type) {
        // The event time is taken when this call is made, not supplied by the caller.
        store.add(new AdvStatistic(id, type, new Date()));
    }

    @Override
    public void open(ProviderType type) {
    }

    @Override
    public void open(ProviderType type, Map<String, Object> params) {
    }

    @Override
    public void open(MenuItem item) {
    }

    @Override
    public void open(MenuItem item, Map<String, Object> params) {
    }

    @Override
    public void open(Integer idService) {
    }
}

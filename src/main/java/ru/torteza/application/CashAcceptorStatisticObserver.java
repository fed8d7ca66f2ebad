/*
 * Passes each bill acceptor statistics event straight into the StatisticStore given at
 * construction, with no filtering or buffering, and keeps no state of its own.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticListener;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticStore;

/**
 * События купюроприемника (вставка, отказы) - в хранилище статистики
 */
public class CashAcceptorStatisticObserver implements StatisticListener {

    private final StatisticStore store;

    public CashAcceptorStatisticObserver(StatisticStore store) {
        this.store = store;
    }

    @Override
    public void notify(Event event) {
        store.addEvent(event);
    }
}

/*
 * Loop that, once an hour until its thread is interrupted, takes the accumulated figures from the
 * store through resetStatistics and sends them to the server.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.statistics.StatisticStore;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Раз в час забирает накопленную статистику купюроприемника и отправляет ее на сервер
 */
public class CashAcceptorStatisticThread implements Runnable {

    private final Logger log = Logger.getLogger("cashin");
    private final StatisticStore store;
    private final ClientInterface clientInterface;

    public CashAcceptorStatisticThread(StatisticStore store, ClientInterface clientInterface) {
        this.store = store;
        this.clientInterface = clientInterface;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The sleep comes first, so the first send happens one hour after start, and an
                // interrupt during the wait exits without a final send.
                Thread.sleep(60 * 60 * 1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
            try {
                clientInterface.sendStatistics(store.resetStatistics());
            } catch (Exception ex) {
                log.error("Ошибка отправки статистики купюроприемника", ex);
            }
        }
    }
}

/*
 * Every ten minutes takes everything accumulated in the store and, when there is anything, passes
 * it to the server client in one call. The wait comes before the first send, so nothing is sent
 * during the first ten minutes after start.
 */
package ru.torteza.application.statistic.adv;

import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Раз в 10 минут отправляет накопленную статистику рекламы на сервер
 */
public class AdvStatisticThread implements Runnable {

    private final Logger log = Logger.getLogger("adv");
    private final AdvStatisticStore store;
    private final ClientInterface clientInterface;

    public AdvStatisticThread(AdvStatisticStore store, ClientInterface clientInterface) {
        this.store = store;
        this.clientInterface = clientInterface;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(10 * 60 * 1000);
            } catch (InterruptedException ex) {
                // Restoring the interrupt flag and breaking stops the loop at once, with no final
                // send of what is still stored.
                Thread.currentThread().interrupt();
                break;
            }
            List<AdvStatistic> list = store.takeAll();
            // Empty batches are not sent at all.
            if (!list.isEmpty()) {
                log.info("Отправляю статистику рекламы: " + list.size());
                clientInterface.sendAdvStatistics(list);
            }
        }
    }
}

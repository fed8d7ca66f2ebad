/*
 * A Runnable that polls the default SnackMachine every five minutes until its thread is
 * interrupted. It collects the ids of slots whose count is zero or below, and it sends a server
 * Warning event only when that id list differs from the last one sent. A failed poll is logged and
 * the loop goes on.
 */
package ru.torteza.module.input.ntssnack;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import snack.machine.api.SnackMachine;
import snack.machine.model.Snack;

/**
 * Раз в 5 минут опрашивает снековый автомат и сообщает серверу о ячейках, которые опустели.
 */
public class SnackMachineStatisticSender implements Runnable {

    private static final Logger log = Logger.getLogger("snack-machine");
    /**
     * 5 × 60 × 1000 = 300000 ms between polls.
     */
    private static final long PERIOD = 5 * 60 * 1000L;

    private final ClientInterface clientInterface;
    /**
     * The id list from the last event sent. An event goes out only when the new list differs, and
     * that includes the list becoming empty again.
     */
    private String lastEmpty = "";

    public SnackMachineStatisticSender(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Map<String, Snack> snacks = SnackMachine.getDefaultInstance().getSnacks();
                StringBuilder empty = new StringBuilder();
                for (Snack s : snacks.values()) {
                    if (s.getCount() <= 0) {
                        // Ids are comma-joined in the map's iteration order; for example, empty
                        // slots A1 and B3 give "A1,B3".
                        empty.append(empty.length() == 0 ? "" : ",").append(s.getId());
                    }
                }
                log.info("Snacks: " + snacks.size() + ", empty: " + empty);
                if (!lastEmpty.equals(empty.toString())) {
                    lastEmpty = empty.toString();
                    clientInterface.sendEvent(new Event(EventType.Warning, "Snack machine empty slots: " + lastEmpty));
                }
            } catch (Exception ex) {
                // lastEmpty stays unchanged on failure, so the next successful poll compares
                // against the last list that was actually sent.
                log.error(ex, ex);
            }
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException ex) {
                // The interrupt flag is cleared when this exception is thrown, so the loop test
                // would not see it; returning is what ends the thread.
                return;
            }
        }
    }
}

/*
 * Runnable for its own thread: every five minutes it reads the coffee machine status and sends the
 * server a Warning event whenever the error code differs from the one last sent. Polling errors
 * are logged and the loop carries on; an interrupt ends it.
 */
package ru.torteza.module.input.ntscoffee;

import org.apache.log4j.Logger;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;
import coffee.machine.model.code.CME;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Раз в 5 минут опрашивает кофейный автомат и сообщает серверу о смене его ошибки.
 */
public class CoffeeMachineStatisticSender implements Runnable {

    private static final Logger log = Logger.getLogger("coffee-machine");
    private static final long PERIOD = 5 * 60 * 1000L;

    private final ClientInterface clientInterface;
    /**
     * Last reported error code, starting at 0. The first poll therefore sends an event only if the
     * error is non-zero.
     */
    private int lastError;

    public CoffeeMachineStatisticSender(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                StatusCM status = CoffeeMachine.getDefaultInstance().getStatusCM();
                log.info("Status: " + status);
                if (status.getStatusError() != lastError) {
                    lastError = status.getStatusError();
                    clientInterface.sendEvent(new Event(EventType.Warning,
                            "Coffee machine: " + CME.getString(lastError)));
                }
            } catch (Exception ex) {
                // A failed poll, including a missing default machine instance, is logged and
                // leaves lastError as it was. A change is then reported on the next successful
                // poll.
                log.error(ex, ex);
            }
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException ex) {
                // sleep clears the interrupt flag when it throws, so returning here is what stops
                // the loop.
                return;
            }
        }
    }
}

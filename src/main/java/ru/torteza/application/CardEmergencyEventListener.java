/*
 * Writes each emergency message from the card module to the error log and sends it to the server
 * as a Warning event carrying the same text. It keeps no state, so repeated messages produce
 * repeated events.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Аварийные события банковского модуля (карта не возвращена, сбой отмены) - событием на сервер
 */
public class CardEmergencyEventListener implements EmergencyEventListener {

    private final Logger log = Logger.getLogger("cardreader");
    private final ClientInterface clientInterface;

    public CardEmergencyEventListener(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void onEmergencyEvent(String message) {
        log.error("Аварийное событие банковского модуля: " + message);
        clientInterface.sendEvent(new Event(EventType.Warning, message));
    }
}

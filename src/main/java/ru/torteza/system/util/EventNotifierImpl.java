/*
 * Implements EventNotifier by writing each notice to the given log4j Logger and sending a matching
 * Event to the server through ClientInterface. Errors go out as SoftwareFault and problems as
 * Warning. A restart request is sent as SoftwareFault, after which SafeReboot restarts the
 * application.
 */
package ru.torteza.system.util;

import org.apache.log4j.Logger;

import ru.torteza.application.SafeReboot;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Реализация оправки событий на сервер
 */
public class EventNotifierImpl extends EventNotifier {

    private final Logger log;
    private ClientInterface server;

    /**
     * Both arguments are required; a null one makes construction fail with NullPointerException.
     */
    public EventNotifierImpl(ClientInterface server, Logger log) {
        if (server == null)
            throw new NullPointerException("ClientInterface is not set");
        if (log == null)
            throw new NullPointerException("Log is not set");
        this.server = server;
        this.log = log;
    }

    @Override
    public void onError(Throwable ex) {
        log.error(ex, ex);
        server.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
    }

    @Override
    public void onError(String message) {
        log.error(message);
        server.sendEvent(new Event(EventType.SoftwareFault, message));
    }

    @Override
    public void onProblem(String message) {
        log.warn(message);
        server.sendEvent(new Event(EventType.Warning, message));
    }

    @Override
    protected void onRequestRestart(String cause) {
        /** Перезагрузка в обязательном порядке*/
        log.error("Software fault, needs restart. Cause: " + cause);
        // The event is sent before the restart is requested, so the cause reaches the server
        // first.
        server.sendEvent(new Event(EventType.SoftwareFault, "Reboot requested: " + cause));
        SafeReboot.getInstance().restart(cause);
    }
}

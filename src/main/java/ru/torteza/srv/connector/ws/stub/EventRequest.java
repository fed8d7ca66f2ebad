package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EventRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.srv.api.event.Event[] events;

    public EventRequest() {
    }

    public ru.torteza.srv.api.event.Event[] getEvents() {
        return events;
    }

    public void setEvents(ru.torteza.srv.api.event.Event[] events) {
        this.events = events;
    }
}

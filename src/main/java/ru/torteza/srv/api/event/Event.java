/*
 * Serializable JAXB bean for one terminal event sent in batches through EventInterface: an
 * EventType, a comment and a timestamp.
 */
package ru.torteza.srv.api.event;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Событие терминала для отправки на сервер.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    private EventType type;
    private String comment;
    private Date date;

    /**
     * Used for JAXB and setter-based filling; leaves all three fields null.
     */
    public Event() {
    }

    /**
     * Fills type and comment only; date stays null until setDate is called, so a sender that needs
     * a timestamp must set it separately.
     */
    public Event(EventType type, String comment) {
        this.type = type;
        this.comment = comment;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

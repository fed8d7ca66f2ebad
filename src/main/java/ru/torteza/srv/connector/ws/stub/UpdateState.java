/*
 * Holds two short codes, type and state, that report an update's status to the server; both are
 * primitives bound by JAXB and default to 0 when not set.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Состояние обновления для сервера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateState implements Serializable {

    private static final long serialVersionUID = 1L;

    private short type;
    private short state;

    public UpdateState() {
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }
}
